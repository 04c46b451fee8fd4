/*
 * Fetches the daily calorie goal from the server in the background and stores it in shared
 * preferences. Each incoming intent is handled on the service's worker thread: the saved session
 * cookie is read, and if the device is online the goal is requested and persisted.
 */
package com.torlavel.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.model.DietGoals;
import com.torlavel.android.util.Utils;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

public class SyncService extends IntentService {
	
	private static final String TAG =SyncService.class.getSimpleName();  
	
	private SharedPreferences prefs;
	private Cookie cookie;
	
	public SyncService() {
	    super("SyncService");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    Log.d(TAG, "xxx onHandleIntent(intent=" + intent.toString() +")");
	    // The cookie is read again for every intent, so a login or logout since the last run is
	    // picked up.
	    cookie = Utils.retrieveCookie(prefs);
	    	
	    if(Utils.isOnline(this)){
		    TorlaVelResponse dbResponse = TorlaVel.getDailyCalorieGoal(this, cookie);
		    if (dbResponse != null && dbResponse.getResponse().getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
	        	DietGoals calorieGoal = (DietGoals)dbResponse.getData();
				if(calorieGoal!=null){
					Utils.persistCalorieDietGoal(prefs, calorieGoal.getDietGoal());				
				}           	
	        }
	    }
	}	
}
