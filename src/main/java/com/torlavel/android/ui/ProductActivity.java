/*
 * Displays one food item passed in as JSON through the launching intent. onCreate parses it into a
 * Food, fills the name and serving-size labels, starts a background thumbnail download and loads
 * the item's nutrition label page into an embedded WebView. The favorites checkbox mirrors the id
 * list kept in default shared preferences, which onResume re-reads. Its clicks start add or remove
 * tasks that call the remote API with the stored session cookie, then update the local list on
 * HTTP 200 or clear the cookie and go home on 401. Action-bar and footer buttons route through
 * onClickHandler, and a barcode scan comes back through onActivityResult and opens a search.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.model.Food;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;

/**
 * Shows the details of a single food product.
 */
public class ProductActivity extends Activity {
	/**
	 * Besides tagging log lines, this prefixes every FlurryAgent event name sent from this class.
	 */
	public static final String TAG = "ProductActivity";
	
	WebView engine = null;	
	Food food = null;
	/**
	 * Raw JSON from the intent extra; it is also attached to the parsed food through setJson.
	 */
	String json = null;
	/**
	 * Local copy of the favorite ids from preferences, reassigned in onResume and after each
	 * successful add or remove.
	 */
	ArrayList<Integer> favIds;
	private ProgressBar progress;
	ImageView image;
	CheckBox favCB;
	private ImageButton favBtn,barcodeBtn;
	/**
	 * Read from preferences once in onCreate and handed to both favorite tasks; the 401 branches
	 * clear the stored copy, not this field.
	 */
	Cookie mCookie;
	private SharedPreferences prefs;
	/**
	 * Created lazily by setUpMyDialog; showMyDialog and dismissMyDialog do nothing while it is
	 * still null.
	 */
	private ProgressDialog loadingDialog;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);

		FlurryAgent.onEvent(TAG + ": Retrieving product details");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mCookie = Utils.retrieveCookie(prefs);

		Bundle extras = getIntent().getExtras();
		
		// Without extras there is no food to show, so the activity fails immediately instead of
		// rendering an empty screen.
		if(extras == null) {
			throw new RuntimeException(getString(R.string.error_api_extras_missing));
			
		} else {
			//extract food object
			json = extras.getString(UIUtils.INTENT_EXTRA_FOOD_JSON);
			// Parsing and the thumbnail download happen only for a non-empty JSON extra, yet the
			// labels, favorites and WebView below all read food, so callers must supply this
			// extra.
			if (!TextUtils.isEmpty(json)) {
				try {
					food = Utils.foodJsonToPojo(json);
					// Keeps the source text on the object alongside the parsed fields.
					food.setJson(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Log.d(TAG,"food:"+food.getName());
				
				// Must be assigned before the task starts, because the task's onPostExecute writes
				// the bitmap into this view.
				image = (ImageView)findViewById(R.id.playboost_detail_image);
				//Download the image
				//======================================================================
				new DownloadThumbTask( ).execute();
			}

		}
		//Info Webview
		//=========================================================================
		progress = (ProgressBar)findViewById(R.id.webview_progress);

		// The view with the title id shows the serving size, and the view with the coins id shows
		// the food name.
		TextView servingSizeTV = (TextView)findViewById(R.id.playboost_detail_title);
		servingSizeTV.setText(food.getServingSize());

		TextView nameTV = (TextView)findViewById(R.id.playboost_detail_coins);
		nameTV.setText(food.getName());		       

		//favorites
		//================================================================================
		favCB = (CheckBox)findViewById(R.id.summary_star);
		favCB.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// By the time onClick runs, the checkbox has already toggled, so checked means the
				// user just asked to add the food and unchecked means remove it.
				if(((CheckBox)v).isChecked ()){	
					FlurryAgent.onEvent(TAG + ": Favorite button pressed");
					new AddToFavouritesTask(food.getId()).execute();
				}else{
					FlurryAgent.onEvent(TAG + ": UnFavorite button pressed");
					new RemoveFromFavouritesTask(food.getId()).execute();
				}
			}
		});

		engine = (WebView) findViewById(R.id.product_webview); 
		engine.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL here tells the WebView the navigation was
				// handled, so links never leave this view.
				view.loadUrl(url);  // keeps navigation inside this webview
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished: "+url);
				// Runs for every finished page, including pages reached through links; the spinner
				// stays until the first page completes.
				progress.setVisibility(View.GONE);
				engine.setVisibility(View.VISIBLE);
			}
		});
		final String urlTemplate = "https://tracker.mealapp.example/api/foods/12345/nutrition_label";
		// The numeric id segment of the template is swapped for the food's id, e.g. id 42 gives a
		// path ending in /foods/42/nutrition_label.
		final String nutritionLabelUrl = urlTemplate.replace("12345", String.valueOf(food.getId()));
		Log.d(TAG,"opening url: "+nutritionLabelUrl);
		engine.loadUrl(nutritionLabelUrl);		
		
		prepareActionBar();		
    }//end.onCreate()
    
	/**
	 * Only the favourite and barcode buttons are made visible here; the search button keeps
	 * whatever visibility the layout gives it.
	 */
	private void prepareActionBar() {
		//favourite button
		favBtn = (ImageButton) findViewById(R.id.button_action_favourite);
		//barcode button
		barcodeBtn = (ImageButton) findViewById(R.id.button_action_barcode);
		
		favBtn.setVisibility(View.VISIBLE);
		barcodeBtn.setVisibility(View.VISIBLE);	
	}
	
	public void onClickHandler(View target) {
    	// Dispatches on the clicked view's id; ids not listed here are ignored.
    	switch (target.getId()) {		

    	case R.id.button_action_favourite:
			FlurryAgent.onEvent(TAG + ": Action Bar Favorites button pressed");
			//Favorites
			UIUtils.goFavourites(this);
		break;

    	case R.id.button_action_barcode:
			FlurryAgent.onEvent(TAG + ": Action Bar Barcode Scan button pressed");
			final Intent intent = new Intent(this, RedLaserActivity.class);
			// onActivityResult never checks the request code, so the 1 passed here is not compared
			// anywhere.
			startActivityForResult(intent, 1);
		break;

    	case R.id.button_action_search:
    		// Rely on the default search dialog to do its thing
    		FlurryAgent.onEvent(TAG + ": Action Bar Search button pressed");
    		onSearchRequested();
    		break;	    		    		

		case R.id.product_i_ate_this_btn:
    		FlurryAgent.onEvent(TAG + ": I ate this button pressed");
			//go to meal time selection
			UIUtils.goMealTimeSelection(this,food);		
		break;
    	}
    }

	/**
	 * Receives the barcode scan result and starts a search for it.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On success the scanned code is read from the returned intent's action and sent to
		// SearchActivity as the search query; result codes other than OK and CANCELED are ignored.
		if (resultCode == RESULT_OK) {
		    FlurryAgent.onEvent(TAG + ": Barcode Scan result received");
			final String contents = intent.getAction();
			final Intent i = new Intent(this, SearchActivity.class);
			i.putExtra(SearchManager.QUERY, contents);
			startActivity(i);					
        } else if (resultCode == RESULT_CANCELED) {
    		FlurryAgent.onEvent(TAG + ": Barcode scan cancelled");
            Toast.makeText(getApplicationContext(), "Scan Cancelled", Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	void setUpMyDialog() {
		// The dialog is built at most once; later calls reuse it, and the isShowing checks in the
		// helpers below make repeated show or dismiss calls do nothing extra.
		if ( loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("Please wait while loading...");
		}
	}

	void showMyDialog(){
		if(loadingDialog !=null && !loadingDialog.isShowing()){
			loadingDialog.show();
		}
	}

	void dismissMyDialog() {
		if ( loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
	}

	/**
	 * Fetches the picture on a worker thread; onPostExecute runs on the UI thread and either sets
	 * the image or shows an error toast when the bitmap is null.
	 */
	private class DownloadThumbTask extends AsyncTask<Void,Void,Bitmap>{
		@Override
		protected  Bitmap doInBackground(Void... unused) {
			return Utils.getBitmapFromUrl(food.getFoodPictureUrl());
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(Bitmap result) {			
			Log.d(TAG, "in onPostExec and result is:"+result);
			if(result != null){
				image.setImageBitmap(result);
			}else{
				Toast.makeText(ProductActivity.this, getString(R.string.login_unknown_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		favIds =  Utils.getFavouriteIds(prefs);
		// Re-read on every resume so favorites changed on other screens show here; setChecked does
		// not fire the click listener, so no add or remove task starts from this.
		if(favIds.contains(food.getId())){
			favCB.setChecked(true);
			favCB.setText(" You favorited this");
		}else{
			favCB.setChecked(false);
			favCB.setText(" Add to favorites");
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen is one
		// analytics session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();
	}

    @Override
	protected void onStop() {
		super.onStop();		
		//End flurry session
		FlurryAgent.onEndSession(this);
	}
    
    
   	
	/**
	 * AsyncTask to add the selected food to the user's favourites.
	 */
	private class AddToFavouritesTask extends AsyncTask<Void, Void, TorlaVelResponse> {

		/**
		 * Each task owns its dialog, built when the task is constructed inside the checkbox click
		 * handler on the UI thread.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(ProductActivity.this);
		private int id;

		public AddToFavouritesTask(int id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getResources().getText(R.string.favourites_adding_item));
			progressDialog.show();
		}

		@Override
		protected TorlaVelResponse doInBackground(Void... arg0) {
			// When offline the API is not called and null is returned, which onPostExecute reports
			// with the generic add-failure toast.
			if(!Utils.isOnline(ProductActivity.this)){
				return null;
			}else{
				return TorlaVel.addFavourite(ProductActivity.this, mCookie, id);
			}

		}

		@Override
		protected void onPostExecute(TorlaVelResponse result) {
			// Dismiss the progress dialog

			try {
				// If dismissing throws, the method returns before looking at the result, so no
				// toast appears and preferences stay unchanged.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			if (result != null && result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Toast.makeText(ProductActivity.this, getResources().getText(R.string.favourites_add_success), Toast.LENGTH_SHORT).show();
				// The id is saved locally only after the server confirms with 200; the checkbox is
				// already checked from the tap, so only its text changes.
				Utils.addFavouriteId(prefs, id);
				favIds =  Utils.getFavouriteIds(prefs);
				favCB.setText(" You favorited this");
			} else if (result != null && result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				// Auth error - the session is no longer valid, so the user has to log in again.
				Utils.persistCookie(prefs, null); // Reset the cookie
				Toast.makeText(ProductActivity.this, getString(R.string.login_auth_expired), Toast.LENGTH_SHORT).show(); // Display Auth error toast to user
				UIUtils.goHomeTop(ProductActivity.this); // Return the user to the home screen
			} else {
				// Reached for null results as well as any status other than 200 or 401.
				Toast.makeText(ProductActivity.this, getResources().getText(R.string.favourites_add_failure), Toast.LENGTH_SHORT).show();
			}
		}
	}
	

	
	/**
	 * AsyncTask to remove the selected food from the user's favourites.
	 */
	private class RemoveFromFavouritesTask extends AsyncTask<Void, Void, TorlaVelResponse> {

		/**
		 * Same dialog ownership as in the add task.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(ProductActivity.this);
		private int id;

		public RemoveFromFavouritesTask(int id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getResources().getText(R.string.favourites_removing_item));
			progressDialog.show();
		}

		@Override
		protected TorlaVelResponse doInBackground(Void... arg0) {
			// Offline gives null here, and onPostExecute shows a dedicated network-unavailable
			// toast for it.
			if(!Utils.isOnline(ProductActivity.this)){
				return null;
			}else{
				return TorlaVel.deleteFavourite(ProductActivity.this, mCookie, id);
			}
		}

		@Override
		protected void onPostExecute(TorlaVelResponse result) {
			// Dismiss the progress dialog

			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// The null case is checked first, so the status-code checks below always have a
			// response to read.
			if(result == null){
				Toast.makeText(ProductActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
			}else if (result != null && result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Toast.makeText(ProductActivity.this, getResources().getText(R.string.favourites_remove_success), Toast.LENGTH_SHORT).show();
				// The id leaves the local list only after a 200 from the server.
				Utils.removeFavouriteId(prefs, id);
				favIds =  Utils.getFavouriteIds(prefs);
				favCB.setText(" Add to Favorites");
			} else if (result != null && result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				// Auth error - the session is no longer valid, so the user has to log in again.
				Utils.persistCookie(prefs, null); // Reset the cookie
				Toast.makeText(ProductActivity.this, getString(R.string.login_auth_expired), Toast.LENGTH_SHORT).show(); // Display Auth error toast to user
				UIUtils.goHomeTop(ProductActivity.this); // Return the user to the home screen
			} else {
				Toast.makeText(ProductActivity.this, getResources().getText(R.string.favourites_remove_failure), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
