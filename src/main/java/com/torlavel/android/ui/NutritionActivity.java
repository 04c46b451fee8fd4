/*
 * Shows one day's food log with macro and calorie totals, and lets the user step between days. The
 * calendar field is the shared state: the day buttons move it, updateCalendarDisplay shows it, and
 * FoodLogEntryTask sends it to the API as yyyy-MM-dd. Each finished fetch builds a new adapter,
 * attaches it to the list and recomputes the totals. While the screen is resumed, a refresh
 * broadcast recomputes the totals from the current adapter without refetching. Action bar buttons
 * open search, favourites or a barcode scan, and a scanned code is passed to search as its query.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.listview.LazySectionedFoodLogAdapter;
import com.torlavel.android.model.FoodLogEntries;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

public class NutritionActivity extends Activity {
	
	public static final String TAG = "NutritionActivity";

	/**
	 * Sent to the API as the day key; the other two formats are for display only, for example the
	 * weekday name and a day, month and year such as 05 March 2014.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEEE");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMMM yyyy");
	
	private Cookie cookie;
	/**
	 * Starts at the current time and is moved one day at a time by the day buttons.
	 */
	private Calendar calendar = Calendar.getInstance();
	private TextView dayOfWeekTV, dateTV, fatTV, carbsTV, proteinTV, calorieTV;
	private ImageButton favBtn, barcodeBtn;
	private ProgressBar caloriePB;
	private SharedPreferences prefs;

	private LazySectionedFoodLogAdapter mAdapter;
	public ListView mListView;

	/**
	 * Shows at most one decimal place, so 12.34 shows as 12.3 and 12.0 shows as 12.
	 */
	private DecimalFormat df = new DecimalFormat("#.#");
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nutrition);
        
        // setup context fields
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored login cookie authenticates both the API fetch and the list adapter.
		cookie = Utils.retrieveCookie(prefs);
		
		// collect any intent extras
		Intent intent = getIntent(); 
		Bundle bundle = intent.getExtras();
		if ( bundle != null ) {
			long date = bundle.getLong(UIUtils.INTENT_EXTRA_DATE);
			// getLong returns 0 when the extra is missing, so 0 means no date was given and today
			// is kept.
			if ( date != 0 ) {
				calendar.setTime(new Date(date));
			}
		}
    
		// setup calendar date display
		dayOfWeekTV = (TextView)findViewById(R.id.nutrition_day_of_week_tv);
		dateTV = (TextView)findViewById(R.id.nutrition_date_tv);	
		updateCalendarDisplay();

		fatTV = (TextView)findViewById(R.id.nutrition_fat_summary_value_tv);
    	carbsTV = (TextView)findViewById(R.id.nutrition_carbs_summary_value_tv);
    	proteinTV = (TextView)findViewById(R.id.nutrition_protein_summary_value_tv);
    	calorieTV = (TextView)findViewById(R.id.nutrition_calories_goal_tv);
    	caloriePB = (ProgressBar)findViewById(R.id.nutrition_calorie_progressbar);
		
    	// configure list view to show empty message
    	mAdapter = new LazySectionedFoodLogAdapter(this, cookie);
    	mListView = (ListView)findViewById(R.id.meals_lv);
    	mListView.setAdapter(mAdapter); 
    	
    	// load custom font for list view empty message
        TextView tv = (TextView)findViewById(R.id.nutrition_meals_empty_tv);
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/ReenieBeanie.ttf");
        tv.setTypeface(type);
        tv.setTextSize(25.0f);
        // The list shows this layout instead of rows whenever the adapter has no entries.
        mListView.setEmptyView(findViewById(R.id.meals_empty_ll));
        
		// get nutrition entries from API
		new FoodLogEntryTask().execute();  	
		
		prepareActionBar();
	}

	private void prepareActionBar() {

		// action bar F icon for Favs
		favBtn = (ImageButton)findViewById(R.id.button_action_favourite);
		// action bar barcode icon
		barcodeBtn = (ImageButton)findViewById(R.id.button_action_barcode);
		// enable / show buttons
		favBtn.setVisibility(View.VISIBLE);
		barcodeBtn.setVisibility(View.VISIBLE);

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered here and removed in onPause, so refreshes are only handled while the screen
		// is in front, and each unregister matches one earlier register.
		registerReceiver(receiver, new IntentFilter("com.torlavel.android.app.intent.action.NUTRITION_REFRESH"));
		updateTotalsDisplay();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
     * Click handler / mapping for all layout clicks
     * @param v the clicked view
     */
    public void onClickHandler(View v) {
    	
    	switch (v.getId()) {
    	case R.id.nutrition_prev_day:
			// Calendar.add moves across month and year ends, so stepping back from the first of a
			// month lands on the last day of the month before. The fetch reads the calendar in the
			// background, so it runs after this change.
			calendar.add(Calendar.DATE, -1);
			FlurryAgent.onEvent("NutritionActivity: Calendar previous day button pressed");
			new FoodLogEntryTask().execute();
			updateCalendarDisplay();	
			break;
		case R.id.nutrition_next_day:
			calendar.add(Calendar.DATE, 1);
			FlurryAgent.onEvent("NutritionActivity: Calendar next day button pressed");
			new FoodLogEntryTask().execute();
			updateCalendarDisplay();	
			break;
		case R.id.button_action_search: // search
			FlurryAgent.onEvent("NutritionActivity: Action Bar Search button pressed");
			onSearchRequested();
			break;
		case R.id.button_action_favourite: //fav
			FlurryAgent.onEvent("NutritionActivity: Action Bar Favorites button pressed");
			UIUtils.goFavourites(this);
			break;
		case R.id.button_action_barcode: // barcode
			FlurryAgent.onEvent("NutritionActivity: Action Bar Barcode Scan button pressed");
			Intent intent = new Intent(this, RedLaserActivity.class);
			// The scan result comes back through onActivityResult; the request code passed here is
			// not checked there.
			startActivityForResult(intent, 1);
			break;
		}
	}
    
    /**
     * Click result coming from the barcode scanner button, RedLaser intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (resultCode == RESULT_OK) {
    		
    	    // The scanned code is read from the returned intent's action string, not from an
    	    // extra.
    	    String contents = intent.getAction();
    	    
    	    FlurryAgent.onEvent("NutritionActivity: Barcode scan returned: " + contents);
    	    
    	    Intent searchIntent = new Intent(this, SearchActivity.class);
    	    searchIntent.putExtra(SearchManager.QUERY, contents);
    		startActivity(searchIntent);
    	    
    	} else if (resultCode == RESULT_CANCELED) {

    		FlurryAgent.onEvent("NutritionActivity: Barcode Scan cancelled");
            Toast.makeText(getApplicationContext(), "Scan Cancelled", Toast.LENGTH_SHORT).show();
    		
    	}
    }

	/**
	 * Update the UI to reflect the calendar selected
	 */
	private void updateCalendarDisplay() {
		dayOfWeekTV.setText(DAY_FORMAT.format(calendar.getTime()));
		dateTV.setText(DATE_FORMAT.format(calendar.getTime()));
	}

	public void updateTotalsDisplay() {
		Log.d(TAG, "in updateTotals");
		// Totals are recomputed from whatever entries the current adapter holds, so this reflects
		// the last fetch or an empty list before one completes.
		mAdapter.notifyDataSetChanged();
		mAdapter.updateTotals();
		fatTV.setText(df.format(mAdapter.getTotalFat()) + " g");
		carbsTV.setText(df.format(mAdapter.getTotalCarbs()) + " g");
		proteinTV.setText(df.format(mAdapter.getTotalProtein()) + " g" );
		int calorieUpperBound = Utils.getCalorieDietGoal(prefs);
		// Shows the rounded calories eaten against the goal stored in preferences, for example
		// 1834 / 2000.
		calorieTV.setText(Math.round(mAdapter.getTotalCals()) + " / " + calorieUpperBound);
		// The same rounded calorie total drives the progress bar; how full it looks depends on the
		// bar's maximum.
		caloriePB.setProgress(Math.round(mAdapter.getTotalCals()));	
	}

	// ListView meals task
	private class FoodLogEntryTask extends
			AsyncTask<Void, Void, TorlaVelResponse> {
		/**
		 * Created with the activity as its context so it shows over this screen while the fetch
		 * runs.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(NutritionActivity.this);

		@Override
		protected void onPreExecute() {
			// show the loading message
			progressDialog.setMessage(getResources().getText(R.string.loading_entries));
			progressDialog.show();
		}

		@Override
		protected TorlaVelResponse doInBackground(Void... args) {
			TorlaVelResponse response;
			// When offline the task returns null without calling the API, and onPostExecute
			// reports that as network unavailable.
			if (!Utils.isOnline(NutritionActivity.this)) {
				response = null;
			} else {
				// Formats the calendar as it stands when the background work runs, for example
				// 2014-03-05.
				String date = FORMAT.format(calendar.getTime());
				response = TorlaVel.getFoodLogEntries(NutritionActivity.this, cookie, date);
			}
			return response;
		}

		@Override
		protected void onPostExecute(TorlaVelResponse resp) {

			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				// nothing we can do but log it
				e.printStackTrace();
				// If dismissing the dialog throws, the response is dropped and the list and totals
				// are left as they were.
				return;
			}

			// deal with network availability
			if (resp == null) {
				Toast.makeText(NutritionActivity.this, getString(R.string.network_unavailable),
						Toast.LENGTH_SHORT).show();
			
			// if valid response from api
			} else if (resp != null && resp.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				// populate adapter with results
				ArrayList<FoodLogEntries> entriesList = (ArrayList<FoodLogEntries>) resp.getData();
				
				// A new adapter is built for each successful fetch, so the entries of the previous
				// day are replaced, not added to.
				mAdapter = new LazySectionedFoodLogAdapter( NutritionActivity.this, cookie );				
				// A null or empty list leaves the new adapter empty, which brings up the empty
				// view.
				if (entriesList != null && entriesList.size() > 0) {
					mAdapter.addResults(entriesList);
				}
				
				// configure adapter
				mListView.setAdapter(mAdapter);
			
				// update the UI
				mAdapter.notifyDataSetChanged();
				// Totals are recomputed after the new adapter is attached, so the figures match
				// the day just loaded.
				updateTotalsDisplay();
				
			// response did not come back valid - auth not ok any more
			} else if (resp != null && resp.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				
				// clear our stored credentials and go back home
				Utils.persistCookie(prefs, null);
				Toast.makeText(NutritionActivity.this, getString(R.string.login_auth_expired),
						Toast.LENGTH_SHORT).show();
				UIUtils.goHomeTop(NutritionActivity.this);
				
			} else {
				// Any status other than 200 or 401 only shows a generic error and keeps the
				// current list.
				Toast.makeText(NutritionActivity.this, getString(R.string.unknown_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	} // class end
	
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only the refresh action is handled; it recomputes totals from the current adapter
			// and does not refetch from the API.
			if(action.equals("com.torlavel.android.app.intent.action.NUTRITION_REFRESH"))
			{
				Log.d(TAG, "in onReceive Broadcast receiver");
				updateTotalsDisplay();
			}
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
