/*
 * Main navigation screen. onCreate starts SyncService when the last stored calorie goal timestamp
 * is more than a day old, and loads a fade-in animation. onResume sends the user to login whenever
 * no cookie is stored. The three option descriptions replay the animation each time the window
 * gains focus. Taps open the nutrition, health profile or settings screens or search, and the
 * overflow menu offers sign out.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.service.SyncService;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

import java.util.Date;

import org.apache.http.cookie.Cookie;

/**
 * The home screen with the main navigation options
 */
public class HomeActivity extends Activity {
	public static final String TAG = "HomeActivity";

	private SharedPreferences prefs;
	private TextView trackNutritionTV;
	private TextView healthProfileTV;
	private TextView settingsTV;
	private Animation anim;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		trackNutritionTV = (TextView) findViewById(R.id.home_track_nutrition_desc_tv);
		healthProfileTV = (TextView) findViewById(R.id.home_health_profile_desc_tv);
		settingsTV = (TextView) findViewById(R.id.home_settings_desc_tv);
		
		// A stored timestamp 25 hours old starts a sync below, while one 23 hours old does not.
		long calorieGoalTimestamp = Utils.getCalorieDietGoalTimestamp(prefs);
		long currentTime = new Date().getTime();

		// if 24 hours have passed since last sync, resync
		if (currentTime - calorieGoalTimestamp > DateUtils.DAY_IN_MILLIS) {
			// sync with the TorlaVel API
			Intent intent = new Intent(Intent.ACTION_SYNC, null, this, SyncService.class);
			// Started as a service with the sync action, so the work runs apart from this
			// activity's lifecycle.
			startService(intent);
		}
		
		// One Animation instance is shared by all three description views.
		anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so a cookie cleared elsewhere, such as after a 401 on the health
		// profile screen, sends the user to login on returning here.
		Cookie cookie = Utils.retrieveCookie(prefs);
		if (cookie == null) {
			UIUtils.goLogin(this);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Animations run only when focus is gained, so they replay whenever the window regains
		// focus, for example after a dialog closes.
		if (hasFocus) {
			trackNutritionTV.startAnimation(anim);
			healthProfileTV.startAnimation(anim);
			settingsTV.startAnimation(anim);
		}
	}

	/**
	 * method for the click listeners for the items on HomeActivity
	 * 
	 * @param target
	 */
	public void onClickHandler(View target) {
		switch (target.getId()) {
			case R.id.home_nutrition_option:
				FlurryAgent.onEvent("HomeActivity: Nutrition item pressed");
				UIUtils.goNutrition(this);
				break;

			case R.id.home_health_profile_option:
				FlurryAgent.onEvent("HomeActivity: Health Profile item pressed");
				UIUtils.goHealthProfile(this);
				break;

			case R.id.home_settings_option:
				FlurryAgent.onEvent("HomeActivity: Settings item pressed");
				UIUtils.goSettings(this);
				break;

			case R.id.button_action_search:
				FlurryAgent.onEvent("HomeActivity: Action Bar Search Button Pressed");
				onSearchRequested();
				break;
		}
	}

	/**
	 * override onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	/**
	 * handle the selections within the overflow options menu
	 * 
	 * @param item
	 * 
	 * @return boolean that means we've "handled" the event
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.menu_logout:
				FlurryAgent.onEvent("HomeActivity: Sign out menu item selected");
				
				// Returns true to mark the item consumed; any other item returns false so the
				// platform can handle it.
				TorlaVel.logout(this);
				result = true;
				break;

			default:
				result = false;
				break;
		}
		return result;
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

}
