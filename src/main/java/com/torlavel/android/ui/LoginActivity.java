/*
 * Signs the user in. doLogin validates the typed username and password locally, then starts
 * LoginTask only when the device is online. The task logs in, and after a 200 it uses the returned
 * cookie to fetch the user's details. On success the user and cookie are saved to preferences and
 * home opens; failures are shown as a field error or a toast. Orientation changes move focus to
 * the username field and show or toggle the soft keyboard.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.api.AuthResponse;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.model.User;
import com.torlavel.android.model.Users;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.torlavel.android.util.Validation;
import com.flurry.android.FlurryAgent;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

/**
 * A basic activity for login
 */
public class LoginActivity extends Activity {
	public static final String TAG = "LoginActivity";
	
	SharedPreferences prefs;
	/**
	 * Written by LoginTask in the background and read in onPostExecute; AsyncTask makes background
	 * writes visible to onPostExecute.
	 */
	Cookie cookie;
	InputMethodManager inputMgr;
	AlertDialog alert;
	/**
	 * Set by doLogin before the task starts and read by doInBackground.
	 */
	private String username = null;
	private String password = null;
	private Button signIn;
	private EditText usernameET;
	private EditText passwordET;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_login);
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    usernameET = (EditText) findViewById(R.id.username);
	    passwordET = (EditText) findViewById(R.id.password);
	    inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.login_pro_user_dialog_message))
	    		.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.cancel();
	    			}
	    		});
	    
	    alert = builder.create();
	    alert.setTitle("Upgrade to Pro");
	    alert.setIcon(R.drawable.launcher_icon);
	}
	
	/**
	 * method for the click listeners for the items on LoginActivity
	 * @param target
	 */
	public void onClickHandler(View target) {		
		// The login button runs validation first; register opens the registration screen without
		// any checks.
		switch(target.getId()) {
			case R.id.login_button:
				doLogin();
				break;

			case R.id.login_register_button:
				UIUtils.goRegister(this);
				break;
		}
	}
	
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
		private AuthResponse loginResponse;
		private TorlaVelResponse userResponse;
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getResources().getText(R.string.login_signing_in));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// When offline, neither request is sent and both responses stay null.
			if (Utils.isOnline(LoginActivity.this)) {
				loginResponse = TorlaVel.login(LoginActivity.this, username, password);
				// User details are fetched only after a 200 login, using the cookie that login
				// returned.
				if (null != loginResponse && loginResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					cookie = loginResponse.getCookie();
					userResponse = TorlaVel.getUserDetails(LoginActivity.this, cookie);
				}
			}
			// dummy return
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// If dismissing the dialog throws, the method returns without reporting any
				// result.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			// userResponse is only set after a login response exists, so it is null whenever
			// loginResponse is; this branch therefore covers any missing login response.
			if (null == loginResponse && null == userResponse) {
				FlurryAgent.onEvent("LoginActivity: Network Error on Authentication");
				Toast.makeText(LoginActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
			}
			else if (loginResponse.getResponse().getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Any non-200 login status is shown as an authentication error on the password
				// field.
				passwordET.setError(getString(R.string.login_auth_error));
				FlurryAgent.onEvent("LoginActivity: Authentication unsuccessful");
			}
			else {
				FlurryAgent.onEvent("LoginActivity: Authentication successful");
				
				if (null != userResponse && userResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// A 200 user response must carry a Users object, or this cast throws
					// ClassCastException.
					Users users = (Users) userResponse.getData();
					User user = users.getUser();

					// The Pro check only records an analytics event; both branches go on to save
					// and navigate the same way.
					if (!(user.isPro())) {
						FlurryAgent.onEvent("LoginActivity: User does not have a Pro Account");
					}
					else {
						FlurryAgent.onEvent("LoginActivity: User has a Pro Account");
					}
					
					// Both are saved before navigating, because HomeActivity.onResume sends the
					// user back to login if no cookie is stored.
					Utils.persistUserDetails(prefs, user);
					Utils.persistCookie(prefs, cookie);

					UIUtils.goHome(LoginActivity.this);
				}
				else {
					// The user stays on this screen and can try again.
					Toast.makeText(LoginActivity.this, "An error occurred while retrieving your details, please try again", Toast.LENGTH_SHORT).show();
					FlurryAgent.onEvent("LoginActivity: User Response unsuccessful");
				}
			}
			
			
		}
		
	}
	
	/**
	 * attempt login with username and password
	 */
	private void doLogin() {
		FlurryAgent.onEvent("LoginActivity: Login Clicked");
		
		// Copied into fields so the background task reads these values rather than the views.
		username = usernameET.getText().toString();
		password = passwordET.getText().toString();

		// validate the input before hitting the server
		if (!Validation.validateUsername(username)) {
			// Username is checked first, so a password error is shown only once the username
			// passes.
			usernameET.setError(getString(R.string.login_username_validation_error));
			FlurryAgent.onEvent("LoginActivity: Username client-side validation error");
		}
		else if (!Validation.validatePassword(password)) {
			passwordET.setError(getString(R.string.login_password_validation_error));
			FlurryAgent.onEvent("LoginActivity: Password client-side validation error");
		}
		else if (Utils.isOnline(this)) {
			// perform login with valid info and if device is online
			new LoginTask().execute();
		}
		else {
			// notify of network unavailability
			Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
			FlurryAgent.onEvent("LoginActivity: " + getString(R.string.network_unavailable));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "in onConfigChanged, newConfig:" + newConfig);
		
		// when screen orientation changes to portrait
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG, "in onConfigChanged, now in portrait mode!");
			FlurryAgent.onEvent("LoginActivity: Orientation changed, now in portrait mode");
			
			// In portrait, focus moves to the username field and the keyboard is requested for it.
			usernameET.requestFocus();
			inputMgr.showSoftInput(usernameET, 0);
		}
		
		// when screen orientation changes to landscape
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "in onConfigChanged, now in landscape mode!");
			FlurryAgent.onEvent("LoginActivity: Orientation changed, now in landscape mode");
			
			usernameET.requestFocus();
			if (inputMgr.isActive(usernameET)) {
				// toggleSoftInput flips the keyboard's current state, so here it hides a keyboard
				// shown for the username field.
				inputMgr.toggleSoftInput(0, 0);
			}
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

	
}
