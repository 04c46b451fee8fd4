/*
 * Shows the user's favourite foods in a list loaded from the server, and offers search and barcode
 * scanning from an action bar. onCreate attaches an adapter and starts a background task that
 * fetches the favourites with the saved session cookie. On success the task hands the foods to the
 * adapter and stores their ids in shared preferences. onResume pushes the stored ids back into the
 * adapter, and a barcode scan result is turned into a search query for SearchActivity.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.listview.LazyAdapter;
import com.torlavel.android.model.Foods;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

public class FavouritesActivity extends Activity {
	
	public static final String TAG = "FavouritesActivity";

	private SharedPreferences prefs;
	private ListView mListView;
	private LazyAdapter mAdapter;
	private ImageButton favBtn;
	private ImageButton barcodeBtn;
	/**
	 * Read once in onCreate and passed to both the adapter and the fetch task.
	 */
	Cookie cookie;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourites);
		FlurryAgent.onEvent("FavouritesActivity: Retrieving Favorites");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		cookie = Utils.retrieveCookie(prefs);
		
		mListView = (ListView)findViewById(R.id.favourites_lv);
	    // The adapter is created and attached before the fetch starts, since onPostExecute fills
	    // this same instance.
	    mAdapter = new LazyAdapter(FavouritesActivity.this,cookie);
	    mListView.setAdapter(mAdapter);
	    new FavouritesTask().execute();			
	    
	    prepareActionBar();		
		
		TextView emptyTV = (TextView) findViewById(R.id.favourites_empty_tv);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ReenieBeanie.ttf");
		emptyTV.setTypeface(tf);
		emptyTV.setTextSize(25);
	}
	
	/**
	 * Makes the favourites and barcode buttons visible; the search button's visibility is left as
	 * the layout sets it.
	 */
	private void prepareActionBar(){
	    favBtn = (ImageButton) this.findViewById(R.id.button_action_favourite);
	    barcodeBtn = (ImageButton) this.findViewById(R.id.button_action_barcode);
	    
	    favBtn.setVisibility(View.VISIBLE);
		barcodeBtn.setVisibility(View.VISIBLE);
		
	}
	
	public void onClickHandler(View target) {
		switch (target.getId()) {
		// Pressing favourites here only logs an analytics event.
		case R.id.button_action_favourite:
			FlurryAgent.onEvent("FavouritesActivity: Action Bar Favorites button pressed");			
			break;
		case R.id.button_action_search:
			FlurryAgent.onEvent("FavouritesActivity: Action Bar Search button pressed");			
			this.onSearchRequested();
			break;
		case R.id.button_action_barcode:
			FlurryAgent.onEvent("FavouritesActivity: Action Bar Barcode Scan button pressed");				
			// Request code 1 is not checked in onActivityResult, which handles any returned result
			// the same way.
			Intent scanIntent = new Intent(this,RedLaserActivity.class);
			startActivityForResult(scanIntent,1);
			break;
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(resultCode == RESULT_OK){
	    	FlurryAgent.onEvent("FavouritesActivity: Barcode scan result received");				
	        // The scanned code is read from the result intent's action and passed to
	        // SearchActivity as the search query.
	        String contents = intent.getAction();
	        Intent newSearchIntent = new Intent(this, SearchActivity.class);
			newSearchIntent.putExtra(SearchManager.QUERY, contents);
			startActivity(newSearchIntent);
	    }
	    else if(resultCode == RESULT_CANCELED){
	    	FlurryAgent.onEvent("FavouritesActivity: Barcode scan cancelled");
	    	Toast toast = Toast.makeText(getApplicationContext(), "Scan Cancelled", Toast.LENGTH_SHORT);
			toast.show();
	    }
	}

	@Override
	protected void onResume() {
		// Refreshes favourite ids from preferences on every resume, so the adapter sees whatever
		// ids are currently stored, including after returning from another screen.
		super.onResume();
		mAdapter.setFavIds(Utils.getFavouriteIds(prefs));	
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();		
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
	/**
	 * Fetches favourites off the UI thread; a null result means the device was offline or no
	 * response came back.
	 */
	private class FavouritesTask extends AsyncTask<Void, Void, TorlaVelResponse> {
		
		private final ProgressDialog progressDialog = new ProgressDialog(FavouritesActivity.this);

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getResources().getText(R.string.favourites_loading));
			progressDialog.show();
		}

		@Override
		protected TorlaVelResponse doInBackground(Void... params) {
			Log.d(TAG, "in doInBackground ");
			TorlaVelResponse result = null;		
			
			if(Utils.isOnline(FavouritesActivity.this)){
				result = TorlaVel.getFavourites(FavouritesActivity.this, cookie);
			}

			return result;
		}

		@Override
		protected void onPostExecute(TorlaVelResponse result) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}			
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}			
			if(result == null){
				Toast.makeText(FavouritesActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();				
				mListView.setEmptyView(findViewById(R.id.favourites_empty_tv));				
			}else{
				// On 200 the foods replace the adapter items; a null or empty list shows the empty
				// view and leaves the stored ids unchanged.
				if (result != null && result.getResponse().getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					ArrayList<Foods> foodItems = (ArrayList<Foods>) result.getData();
					mAdapter.setItems(foodItems);
					
					if(foodItems==null || foodItems.size()==0){
						mListView.setEmptyView(findViewById(R.id.favourites_empty_tv));
					}else{
						// Ids follow list order; for three foods with ids 5, 9 and 12, the stored
						// and adapter ids become [5, 9, 12], replacing the previous set.
						ArrayList<Integer> favIds = new ArrayList<Integer>();
						for (Foods food : foodItems) {
							favIds.add(food.getFood().getId());
						}					
						Utils.setFavouriteIds(prefs, favIds);
						mAdapter.setFavIds(favIds);
					}
					
					mAdapter.notifyDataSetChanged();
				}else if (result != null && result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					Utils.persistCookie(prefs, null);
					Toast.makeText(FavouritesActivity.this, getString(R.string.login_auth_expired), Toast.LENGTH_SHORT).show();
					UIUtils.goHomeTop(FavouritesActivity.this);
				}else{
					Toast.makeText(FavouritesActivity.this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
					mListView.setEmptyView(findViewById(R.id.favourites_empty_tv));					
				}
			}
		}
	}
	

}
