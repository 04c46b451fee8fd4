/*
 * Shows the signed-in account's username and plan name and the app version, and offers support,
 * sign-out and search buttons. The user details come from the default shared preferences, and
 * every time the screen resumes it sends the user to login if no cookie is stored there.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.model.User;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

public class SettingsActivity extends Activity {
	
	private SharedPreferences prefs;
	
	public static final String TAG = "SettingsActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		User user = Utils.getUserDetails(prefs);
		
		TextView usernameTV = (TextView) findViewById(R.id.settings_account_username_tv);
		usernameTV.setText(getString(R.string.settings_account_username_tv) +" "+ user.getUsername());
		
		TextView accTypeTV = (TextView) findViewById(R.id.settings_account_type_tv);
		accTypeTV.setText(getString(R.string.settings_account_type_tv) +" "+ user.getProPlanName());
		
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup fails, the version shows as empty text after its label.
		String versionName = packageInfo != null ? packageInfo.versionName : "";
		TextView appVersionTV = (TextView) findViewById(R.id.settings_app_version_tv);
		appVersionTV.setText(getString(R.string.settings_app_version_tv) +" "+ versionName);
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on every resume, not only at creation, so coming back to this screen once the
		// stored cookie is gone goes to login.
		if(Utils.retrieveCookie(prefs) == null){
			UIUtils.goLogin(this);
		}
	}
	
	public void onClickHandler(View target) {
		switch (target.getId()) {
	        
	        case R.id.settings_support_btn:
	        	UIUtils.goSupport(this);
	        	break;
	        	
	        case R.id.settings_sign_out_btn:
	        	FlurryAgent.onEvent("SettingsActivity: Sign out button pressed");
	        	// Nothing on this screen changes after the call; the next onResume goes to login
	        	// if the cookie is then absent.
	        	TorlaVel.logout(this);
	        	break;
	        	
	        case R.id.button_action_search:
				FlurryAgent.onEvent("SettingsActivity: Action Bar Search Button Pressed");
				onSearchRequested();
				break;
		}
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
