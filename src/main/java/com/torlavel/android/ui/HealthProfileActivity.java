/*
 * Shows the user's body weight and body fat logs merged into one list, newest first. onCreate
 * reads the stored session cookie, attaches an empty adapter with an empty view, and starts
 * HealthProfileTask. onActivityResult starts the task again after an entry is added. The task
 * fetches both logs off the UI thread, pairs weight and fat entries that share a loggedOn date
 * into DuoBodyLogEntry rows, sorts them, and fills a new adapter. onPostExecute swaps that adapter
 * into the list, shows an error toast, or clears the cookie and leaves the screen on a 401.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.torlavel.android.listview.BodyLogEntryAdapter;
import com.torlavel.android.model.BodyLogEntries;
import com.torlavel.android.model.DuoBodyLogEntry;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

public class HealthProfileActivity extends Activity {
	public static final String TAG = "HealthProfileActivity";
	
	/**
	 * Preferences that hold the session cookie; onPostExecute clears the cookie through this
	 * object when either log request returns 401.
	 */
	private SharedPreferences prefs;
	/**
	 * Read once in onCreate; both log requests and every adapter built by this activity use this
	 * same cookie.
	 */
	private Cookie cookie;
	public ListView mListView;
	/**
	 * Replaced as a whole by the task's adapter after a successful fetch, so onResume notifies
	 * whichever adapter is attached at that moment.
	 */
	private BodyLogEntryAdapter mAdapter;
	private TextView summary;
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEEE");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMMM yyyy");
	private ImageButton addBtn;
	private DecimalFormat df = new DecimalFormat("#.#");

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_profile);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		cookie = Utils.retrieveCookie(prefs);
		// Starts with an adapter that has no items, so the list shows its empty view until the
		// first task finishes.
		mAdapter = new BodyLogEntryAdapter(this, cookie);
		
		// configure our list view
		mListView = (ListView) findViewById(R.id.health_profile_lv);
		mListView.setAdapter(mAdapter);
		
		TextView emptyTV = (TextView) findViewById(R.id.health_profile_empty_tv);
		
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/ReenieBeanie.ttf");
		emptyTV.setTypeface(face);
		emptyTV.setTextSize(25);
		
		// empty view of the ListView
		mListView.setEmptyView(findViewById(R.id.health_profile_empty_ll));
				
		// configure the ActionBar add button
		addBtn = (ImageButton) findViewById(R.id.button_action_add);
		
		// get all entries and display them
		new HealthProfileTask().execute();
		
		prepareActionBar();
	}
	
	/**
	 * prepare the ActionBar buttons
	 */
	private void prepareActionBar() {
		addBtn = (ImageButton) findViewById(R.id.button_action_add);
		
		// Only visibility is changed here; taps reach onClickHandler, since no click listener is
		// set on the button in code.
		addBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Click handler method for of the ImageButtons in the ActionBar
	 * @param target
	 */
	public void onClickHandler(View target) {
		// Ids not matched by a case are ignored.
		switch (target.getId()) {
			case R.id.button_action_add:
				FlurryAgent.onEvent("HealthProfileActivity: Action Bar Add BodyLogEntry pressed");
				
				Intent intent = new Intent(this, AddBodyLogEntryActivity.class);
				// onActivityResult acts on the result code alone and does not check this request
				// code.
				startActivityForResult(intent, 1);
				break;

			case R.id.button_action_search:
				FlurryAgent.onEvent("HealthProfileActivity: Action Bar Search button pressed");
				onSearchRequested();
				break;
		}
	}
	
	/**
	 * Refresh the list when a new entry has been added
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK){
			FlurryAgent.onEvent("HealthProfileActivity: Add BodyLogEntry added, refreshing list");
		    
			// A new task object is needed each time, because an AsyncTask instance can be executed
			// only once.
			new HealthProfileTask().execute();
		}
		else if (resultCode == Activity.RESULT_CANCELED){
			FlurryAgent.onEvent("HealthProfileActivity: Add BodyLogEntry cancelled");
		}
	}

	/**
	 * Track when we start the screen
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();
	}
	
	/**
	 * Track when we stop the screen
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
    @Override
    protected void onResume() {
            super.onResume();
            // Redraws the current rows without fetching them again.
            mAdapter.notifyDataSetChanged();
    }

	/**
	 * Asynchronously retrieve the objects to populate the ListView with
	 */
	private class HealthProfileTask extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog progressDialog = new ProgressDialog(HealthProfileActivity.this);
		/**
		 * Both responses stay null when the device is offline or a fetch returns null;
		 * onPostExecute treats either null as a network failure.
		 */
		private TorlaVelResponse fatResponse;
		private TorlaVelResponse weightResponse;
		/**
		 * Built in the background and attached to the list only in onPostExecute on the UI thread.
		 */
		private BodyLogEntryAdapter adapter;
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getResources().getText(R.string.loading_entries));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "in doInBackground");
			
			if (Utils.isOnline(HealthProfileActivity.this)) {
				fatResponse = TorlaVel.getBodyFatLog(HealthProfileActivity.this, cookie);
				weightResponse = TorlaVel.getBodyWeightLog(HealthProfileActivity.this, cookie);
				adapter = new BodyLogEntryAdapter(HealthProfileActivity.this, cookie);
				
				// The merged rows are built only when both responses exist; otherwise the task's
				// adapter stays without items.
				if (null != fatResponse && null != weightResponse) {
					
					// getData must return an ArrayList of BodyLogEntries for each log, or these
					// casts throw ClassCastException.
					ArrayList<BodyLogEntries> bodyFatItems = (ArrayList<BodyLogEntries>) fatResponse.getData();
					ArrayList<BodyLogEntries> bodyWeightItems = (ArrayList<BodyLogEntries>) weightResponse.getData();
					
					// Indices of fat and weight entries already paired, so the two passes below
					// skip them when adding single rows.
					ArrayList<Integer> delFatList = new ArrayList<Integer>();
					ArrayList<Integer> delWeightList = new ArrayList<Integer>();
					ArrayList<String> dateList = new ArrayList<String>();
					ArrayList<DuoBodyLogEntry> duoList  = new ArrayList<DuoBodyLogEntry>();
					
					
					// Pairs entries by comparing the loggedOn strings without regard to case. The
					// inner loop stops at the first unused fat entry of the same date, so a weight
					// entry is in one pair at most. For example, weights
					// on d1 and d2 with fats on d2 and d3 give a d2 pair row, a d1 weight-only row
					// and a d3 fat-only row.
					if (null != bodyWeightItems && bodyWeightItems.size() > 0) {
						
						for (int i = 0; i < bodyWeightItems.size(); i++) {
							BodyLogEntries weightItem = bodyWeightItems.get(i);
							
							if(null != bodyFatItems && bodyFatItems.size() > 0) {
								
								for (int j = 0; j < bodyFatItems.size(); j++) {
									BodyLogEntries fatItem = bodyFatItems.get(j);
									
									// A fat entry matches only if its loggedOn text equals the
									// weight's and its index j is not yet paired; the break then
									// moves on to the next weight.
									if (fatItem.getBodyLogEntry().getLoggedOn().equalsIgnoreCase(weightItem.getBodyLogEntry().getLoggedOn()) && !delFatList.contains(Integer.valueOf(j))) {
										DuoBodyLogEntry duo = new DuoBodyLogEntry();
										
										duo.setBodyFatLogEntry(fatItem.getBodyLogEntry());
										duo.setBodyWeightLogEntry(weightItem.getBodyLogEntry());
										// A paired row takes its date and createdAt from the
										// weight entry, so the sort below orders it by the
										// weight's creation time.
										duo.setLoggedOn(weightItem.getBodyLogEntry().getLoggedOn());
										duo.setCreatedAt(weightItem.getBodyLogEntry().getCreatedAt());
										
										dateList.add(weightItem.getBodyLogEntry().getLoggedOn());
										duoList.add(duo);
										
										delFatList.add(Integer.valueOf(j));
										delWeightList.add(Integer.valueOf(i));
										break;
									}
									
								}
								
							}
							
						}
						
					}
					
					// Weight entries that were never paired become weight-only rows.
					if (null != bodyWeightItems && bodyWeightItems.size() > 0) {
						for (int i = 0; i < bodyWeightItems.size(); i++) {
							BodyLogEntries weightItem = bodyWeightItems.get(i);
							
							if (!(delWeightList.contains(Integer.valueOf(i)))) {
								DuoBodyLogEntry duo = new DuoBodyLogEntry();
								
								duo.setBodyWeightLogEntry(weightItem.getBodyLogEntry());
								duo.setLoggedOn(weightItem.getBodyLogEntry().getLoggedOn());
								duo.setCreatedAt(weightItem.getBodyLogEntry().getCreatedAt());
								
								duoList.add(duo);							
							}
						}
					}
					
					// Unpaired fat entries become fat-only rows, so the row count is weights plus
					// fats minus pairs: 3 weights and 2 fats with 1 pair give 4 rows.
					if (null != bodyFatItems && bodyFatItems.size() > 0) {
						for (int i = 0; i < bodyFatItems.size(); i++) {
							BodyLogEntries fatItem = bodyFatItems.get(i);
							
							if (!(delFatList.contains(Integer.valueOf(i)))) {
								DuoBodyLogEntry duo = new DuoBodyLogEntry();
								
								duo.setBodyFatLogEntry(fatItem.getBodyLogEntry());
								duo.setLoggedOn(fatItem.getBodyLogEntry().getLoggedOn());
								duo.setCreatedAt(fatItem.getBodyLogEntry().getCreatedAt());
								
								duoList.add(duo);
							}
						}
					}
										
					// Sort list using Collections.sort - according to createdAt (DESC)
					Collections.sort(duoList, new Comparator<DuoBodyLogEntry>() {
						@Override
						public int compare(DuoBodyLogEntry p1, DuoBodyLogEntry p2) {
							// Arguments are reversed so later createdAt values come first; the
							// comparison is on text, so it follows time order only when every
							// createdAt string uses the same zero-padded, year-first layout.
							return p2.getCreatedAt().compareToIgnoreCase(p1.getCreatedAt());
						}
					});
										
					// The rows go into the task's own adapter; the list still shows the old one at
					// this point.
					adapter.setItems(duoList);
					
				}
			}
			
			// dummy return
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// If dismissing the dialog throws, the method returns at once and the list is left
			// unchanged.
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			// Either response missing is reported as a network failure and nothing else is done.
			if (null == fatResponse || null == weightResponse) {
				Toast.makeText(HealthProfileActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
				FlurryAgent.onEvent("HealthProfileActivity: An error occurred retrieving BodyLogEntries");
			}
			else {
				// The two 401 checks are independent, so a 401 on both logs runs the cookie
				// clearing, toast and navigation twice.
				if (null != fatResponse && fatResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					Utils.persistCookie(prefs, null);
					Toast.makeText(HealthProfileActivity.this, getString(R.string.login_auth_expired), Toast.LENGTH_SHORT).show();
					UIUtils.goHomeTop(HealthProfileActivity.this);
				}
				
				if (null != weightResponse && weightResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					Utils.persistCookie(prefs, null);
					Toast.makeText(HealthProfileActivity.this, getString(R.string.login_auth_expired), Toast.LENGTH_SHORT).show();
					UIUtils.goHomeTop(HealthProfileActivity.this);
				}
				
				// The new adapter is attached when at least one log answered 200; its rows were
				// built whenever both responses existed, whatever their status codes.
				if ((null != fatResponse && fatResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) || (null != weightResponse && weightResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
					mAdapter = adapter;
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
				else {
					// Reached when neither log answered 200, including after a 401 handled above.
					Toast.makeText(HealthProfileActivity.this, getString(R.string.health_profile_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
}
