/*
 * Shows product search results in a list. Each incoming intent's query extra, whether it comes
 * from a search or a barcode scan, is turned into results by wrapping a LazyAdapter in an
 * EndlessSearchResultAdapter; both share the session cookie stored in preferences. The action bar
 * buttons start a new search, open the favourites screen or launch a barcode scan, and a scan's
 * result opens this screen again with the code as the query.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.listview.EndlessSearchResultAdapter;
import com.torlavel.android.listview.LazyAdapter;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

import org.apache.http.cookie.Cookie;

public class SearchActivity extends Activity {
	public static final String TAG = "SearchActivity";

	private LazyAdapter mAdapter;
    private EndlessSearchResultAdapter mEndlessAdapter;
    
    private ListView mListView;
    private ImageButton favBtn;
    private ImageButton barcodeBtn;
    
    int page = 1;
    
    String query;
    
    private SharedPreferences prefs;
    Cookie cookie;
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Read once here and passed to every adapter made later, including those built for new
		// intents.
		cookie = Utils.retrieveCookie(prefs);
		
		mListView = (ListView) findViewById(R.id.search_results_lv);
		// With no adapter set, as when the first intent arrives offline, or with an empty one, the
		// list shows this view instead.
		mListView.setEmptyView(findViewById(R.id.search_results_empty_tv));
		
		Intent intent = getIntent();
        handleIntent(intent);

        prepareActionBar();
        
     
	}
	
	private void prepareActionBar(){
		
		favBtn = (ImageButton) findViewById(R.id.button_action_favourite);
		favBtn.setVisibility(View.VISIBLE);
		barcodeBtn = (ImageButton) findViewById(R.id.button_action_barcode);
		barcodeBtn.setVisibility(View.VISIBLE);
		
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so later getIntent calls return this intent; the list is then
        // rebuilt for its query, replacing the previous adapters.
        setIntent(intent);
        handleIntent(intent);
    }
	
	
	private void handleIntent(Intent intent) {
		// Offline only shows a toast, and the list keeps whatever adapter it already had.
		if(!Utils.isOnline(this)){
			Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
		} else{
			
			String query = intent.getStringExtra(SearchManager.QUERY);
			Log.d(TAG,"search query: "+query);
			
			FlurryAgent.onEvent("SearchActivity: Searching for product");
			mAdapter = new LazyAdapter(this, cookie);
			
			// The outer adapter wraps the LazyAdapter and gets the progress-bar layout, cookie and
			// query; it is the one the list is given.
			mEndlessAdapter = new EndlessSearchResultAdapter(this, mAdapter, R.layout.view_progress_bar, cookie, query);
			mListView.setAdapter(mEndlessAdapter);	
		}
    }
	
	public void onClickHandler(View target) {
		switch(target.getId()){
			case R.id.button_action_search:
				FlurryAgent.onEvent("SearchActivity: Action Bar Search Button clicked");
				onSearchRequested();
				break;
				
			case R.id.button_action_barcode:
				FlurryAgent.onEvent("SearchActivity: Action Bar Barcode Scan clicked");
				Intent scanIntent = new Intent(this, RedLaserActivity.class);
				// Request code 1; onActivityResult does not check it, so any result returned to
				// this activity is handled as a scan.
				startActivityForResult(scanIntent, 1);
				break;
				
			case R.id.button_action_favourite:
				FlurryAgent.onEvent("SearchActivity: Action Bar Favorites Button clicked");
				UIUtils.goFavourites(this);
				break;
		}
	}
	
	
	@Override               
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		
	 	// On success the scanned code is read from the result intent's action string, not from an
	 	// extra.
	 	if (resultCode == RESULT_OK) {
			
	 		String contents = intent.getAction();
	 		FlurryAgent.onEvent("SearchActivity: Barcode scan result retrieved");
			Intent searchIntent = new Intent(SearchActivity.this, SearchActivity.class);
	     	// handleIntent in the new activity reads the scanned code as the search term.
	     	searchIntent.putExtra(SearchManager.QUERY, contents);
	        startActivity(searchIntent);
			
		} else if (resultCode == RESULT_CANCELED) {
			
			FlurryAgent.onEvent("SearchActivity: Barcode scan cancelled");
			Toast.makeText(getApplicationContext(), "Scan Cancelled", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
	
}
