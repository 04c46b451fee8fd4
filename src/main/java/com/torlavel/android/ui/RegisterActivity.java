/*
 * Runs the account sign-up screen. When the email or username field loses focus after an edit, or
 * while empty, it is checked on the device and, if that passes, against the server by a background
 * task that shows a spinner and then a tick or an error. The password is checked when the
 * keyboard's done action fires and again on submit. Submitting starts a task that registers, then
 * logs in with the same details; on full success it stores the user and session cookie in the
 * default shared preferences and opens the home screen. Values reach the tasks through the
 * username, password and email members, which each task copies when it is created.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class RegisterActivity extends Activity {

	public static final String TAG = "RegisterActivity";
	
	private EditText usernameET;
	private EditText passwordET;
	private EditText emailET;
	private Button registerButton;
	
	/**
	 * Set by every edit and cleared on the next focus loss that acts on it, so leaving the field
	 * again without typing does not repeat the check unless the field is empty.
	 */
	private boolean emailChanged;
	private boolean usernameChanged;
	
	/**
	 * Last values read from the fields; the check and register tasks copy these when constructed,
	 * so they must be assigned just before each task is created.
	 */
	private String username;
	private String password;
	private String email;
	
	/**
	 * Holds the cookie from a successful login once RegisterTask has persisted it.
	 */
	Cookie cookie;
	SharedPreferences prefs;
	/**
	 * One dialog built in onCreate and reused for every registration failure, with its message
	 * replaced before each show.
	 */
	AlertDialog alert;
	
	InputMethodManager inputMgr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		registerButton = (Button) findViewById(R.id.register_button);

	    emailET = (EditText) findViewById(R.id.register_email_et);
	    emailET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				email= emailET.getText().toString();
				
				// Acts only on focus loss, and only if the text changed since the last check or
				// the field is empty; e.g. typing an address then moving on checks it once, while
				// tapping in and out again with no edit does nothing.
				if(!hasFocus && (emailChanged  || TextUtils.isEmpty(email))) {
					// Cleared before validating, so a failing value is not flagged again until it
					// is edited.
					emailChanged = false;
					if(!Validation.validateEmail(email)){
						emailET.setError(getString(R.string.register_email_validation_error));
						FlurryAgent.onEvent("RegisterActivity: Email client-side validation error");
					} else {
						//do a server side check for whether email exists
						new CheckEmailTask().execute();
					}
				} 
			}
		});
	    
	    emailET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit marks the field for rechecking and removes the right-hand tick or
				// spinner, so a mark from an earlier value never stays beside new text.
				emailChanged = true;
				emailET.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
			}
		  });
	    
	    usernameET = (EditText) findViewById(R.id.username);
	    usernameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				username= usernameET.getText().toString();
				
				// Same rule as the email field: acts on focus loss when edited since the last
				// check, or when empty.
				if(!hasFocus && (usernameChanged  || TextUtils.isEmpty(username))) {
					usernameChanged = false;
					if(!Validation.validateUsername(username)){
						usernameET.setError(getString(R.string.login_username_validation_error));
						FlurryAgent.onEvent("RegisterActivity: Username client-side validation error");
					} else {
						//do server side check for whether username exists
						new CheckUsernameTask().execute();
					}
				} 
			}
		});
	    
	    usernameET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// As with email, an edit forces a new check on the next focus loss and clears the
				// old mark.
				usernameChanged = true;
				usernameET.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
			}
		  });
	    
	    passwordET = (EditText) findViewById(R.id.password);
	    passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the done action is handled; every other action returns false so the default
				// handling runs.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					//check validation
					password= passwordET.getText().toString();
					if(!Validation.validatePassword(password)){
						passwordET.setError(getString(R.string.login_password_validation_error));
						FlurryAgent.onEvent("RegisterActivity: Password client-side validation error");
						// Returning true consumes the action and leaves the field with its error
						// shown; on success false is returned so the default done handling still
						// runs.
						return true;
					} else {
						passwordET.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.tick),null);
						return false;
					}	
				}
				return false;
			}
		});
	    
	    // The dialog has only a dismiss button; RegisterTask sets the message for each failure
	    // before showing it.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.register_error_title))
		.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		
		alert = builder.create();
		alert.setTitle(getString(R.string.register_error_title));
		alert.setIcon(R.drawable.launcher_icon);

		// Used by onConfigurationChanged to show or toggle the keyboard for the username field.
		inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    boolean handled = false; 
	    // Back is consumed and sent to the login screen instead of the default back handling; any
	    // other key goes to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	       FlurryAgent.onEvent("RegisterActivity: Back button clicked");
	       UIUtils.goLogin(this);
	       handled = true; 
	    } 
	    if (!handled) { 
	       handled = super.onKeyDown(keyCode, event); 
	    } 
	  
	    return handled; 
	}
	
	public void onClickHandler(View target) {
		
		// Only the register button id is acted on; any other id does nothing.
		switch (target.getId()) {
	        case R.id.register_button:
	        	doRegister();
	            break;
		}
	}
	
	/**
	 * Checks only the password before sending; the email and username are judged by the server,
	 * and a rejection appears in RegisterTask's error dialog.
	 */
	private void doRegister(){
		
		FlurryAgent.onEvent("RegisterActivity: Register button clicked");
		
		// All three fields are read fresh here because RegisterTask copies these members when it
		// is constructed below.
		email= emailET.getText().toString();
		username = usernameET.getText().toString();
		password = passwordET.getText().toString();
		
		//check password field
		if(!Validation.validatePassword(password)){
			passwordET.setError(getString(R.string.login_password_validation_error));
			FlurryAgent.onEvent("RegisterActivity: Password client-side validation error");
			return;
		}
		RegisterTask regTask = new RegisterTask();
		regTask.execute((Void)null);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Log.d(TAG, "in onConfigChanged, newConfig:"+newConfig);
		// In portrait the username field takes focus and the keyboard is requested for it.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.d(TAG,"in onConfigChanged, now in portrait mode!");
            FlurryAgent.onEvent("RegisterActivity: Orientation changed, now in portrait mode");
            
            usernameET.requestFocus();
			inputMgr.showSoftInput(usernameET, 0);
            
        }
        
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        	Log.d(TAG,"in onConfigChanged, now in landscape mode!");
            FlurryAgent.onEvent("RegisterActivity: Orientation changed, now in landscape mode");
            
			usernameET.requestFocus();
			// toggleSoftInput flips the keyboard's current state, so it is called only while the
			// input method is active on the username field.
			if (inputMgr.isActive(usernameET)) {
				inputMgr.toggleSoftInput(0, 0);
			} 
        }
	}
	
	/**
	 * Asks the server whether the entered email address is already registered
	 * and marks the email field accordingly.
	 */
	private class CheckEmailTask extends AsyncTask<Void, Void, TorlaVelResponse> {

		// The text the focus listener just read, copied on the UI thread when the task is made.
		private final String checkedEmail = email;

	    @Override
	    protected void onPreExecute() {
	    	// Slot 2 of the compound drawables is the right-hand one; the spinner drawable must be
	    	// an AnimationDrawable or the cast below throws a ClassCastException.
	    	emailET.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.spinner),null);
	    	AnimationDrawable frameAnimation = (AnimationDrawable) emailET.getCompoundDrawables()[2];
			frameAnimation.start();
	    }

	    @Override
	    protected TorlaVelResponse doInBackground(Void... params) {

	    	// Offline yields a null result and no request, which onPostExecute reports as network
	    	// unavailable.
	    	if(!Utils.isOnline(RegisterActivity.this)){
	    		return null;
	    	}
	    	
			return TorlaVel.checkEmailExists(RegisterActivity.this, checkedEmail);
	    }

	    @Override
	    protected void onPostExecute(TorlaVelResponse result) {

	        // Null comes from the offline check or from the check call itself; both show the
	        // network message.
	        if(result == null){
	    		Toast.makeText(RegisterActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
	    		FlurryAgent.onEvent("RegisterActivity: Network error while checking email address");
	    		emailET.setError(getString(R.string.network_unavailable));
				return;
	    	}
	    	
	        int status = result.getResponse().getStatusLine().getStatusCode();
	        
	        
	        // The status decides the outcome: 404 means no account uses the address, so it is
	        // available and gets a tick; 200 means it is taken; any other code shows the
	        // unknown-error message.
	        if(status == HttpStatus.SC_NOT_FOUND){
	        	FlurryAgent.onEvent("RegisterActivity: Email address available");
	        	emailET.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.tick),null);
	        } else if(status == HttpStatus.SC_OK){
	        	FlurryAgent.onEvent("RegisterActivity: Email address taken");
	        	emailET.setError(getString(R.string.register_email_validation_error_taken));
	        } else{
	        	FlurryAgent.onEvent("RegisterActivity: Unknown error while checking email address");
	        	emailET.setError(getString(R.string.register_email_validation_error_unknown));
	        }
	        
	    }

	}
	
	/**
	 * Same flow as CheckEmailTask for the username: spinner first, then a server lookup where 404
	 * means available, 200 means taken and anything else is an unknown error.
	 */
	private class CheckUsernameTask extends AsyncTask<Void, Void, TorlaVelResponse> {

		/**
		 * Copied from the username member when the focus listener creates the task, so later edits
		 * do not change what is checked.
		 */
		private final String checkedUsername = username;

	    @Override
	    protected void onPreExecute() {
	    	usernameET.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.spinner),null);
	    	AnimationDrawable frameAnimation = (AnimationDrawable) usernameET.getCompoundDrawables()[2];
			frameAnimation.start();
	    }

	    @Override
	    protected TorlaVelResponse doInBackground(Void... params) {

	    	// No network means a null result and no request.
	    	if(!Utils.isOnline(RegisterActivity.this)){
	    		return null;
	    	}
	    	
			return TorlaVel.checkUsernameExists(RegisterActivity.this, checkedUsername);
	    }

	    @Override
	    protected void onPostExecute(TorlaVelResponse result) {

	        if(result == null){
	    		Toast.makeText(RegisterActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
	    		FlurryAgent.onEvent("RegisterActivity: Network error while checking username");
	    		usernameET.setError(getString(R.string.network_unavailable));
				return;
	    	}
	    	
	        int status = result.getResponse().getStatusLine().getStatusCode();
	        
	        
	        if(status == HttpStatus.SC_NOT_FOUND){
	        	FlurryAgent.onEvent("RegisterActivity: Username available");
	        	usernameET.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.tick),null);
	        } else if(status == HttpStatus.SC_OK){
	        	FlurryAgent.onEvent("RegisterActivity: Username taken");
	        	usernameET.setError(getString(R.string.register_username_validation_error_taken));
	        } else{
	        	FlurryAgent.onEvent("RegisterActivity: Unknown error while checking username");
	        	usernameET.setError(getString(R.string.register_username_validation_error_unknown));
	        }
	        
	    }

	}
	
	/**
	 * Shows a progress dialog, registers and, only if that returns 200, logs in with the same
	 * credentials, then picks one of four outcomes on the UI thread.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Void> {

	    /**
	     * Made with the task, so each task owns one dialog, which onPostExecute dismisses.
	     */
	    private final ProgressDialog progressDialog = new ProgressDialog(RegisterActivity.this);

	    /**
	     * Set only in doInBackground and read in onPostExecute; both stay null when offline, and
	     * loginResponse also stays null when registration does not return 200.
	     */
	    private TorlaVelResponse regResponse;
	    private AuthResponse loginResponse;
	    // What doRegister just read, copied when the task is made, so edits while it runs change
	    // nothing it sends.
	    private final String newUsername = username;
	    private final String newPassword = password;
	    private final String newEmail = email;
	    
	    @Override
	    protected void onPreExecute() {
	        progressDialog.setMessage(getResources().getText(R.string.registering_user));

	        progressDialog.show();
	    }

	    @Override
	    protected Void doInBackground(Void... params) {

	    	if(!Utils.isOnline(RegisterActivity.this)){
	    		return null;
	    	}
	    	
			regResponse = TorlaVel.registerUser(RegisterActivity.this, newEmail, newUsername, newPassword);

			// Login runs only after a 200 from registration, so a null loginResponse later can
			// also mean the login call itself returned null.
			if(regResponse != null && regResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				
				loginResponse = TorlaVel.login(RegisterActivity.this, newUsername, newPassword);
				
			}
			
			return null;
	    }

	    @Override
	    protected void onPostExecute(Void nothing) {
	    	
	    	// If dismissing throws, the task stops here and shows no outcome at all.
	    	try {
	    	    if (progressDialog.isShowing()) {
	    	        progressDialog.dismiss();
	    	    }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return;
	    	}
	    	
	    	// Null here means the device was offline or the register call returned null.
	    	if(regResponse == null){
	    		alert.setMessage(getString(R.string.network_unavailable));
	    		alert.show();
				return;
	    	}
	    	
	    	
	    	// Checked in order: registration not 200 shows the generic dialog; registered but
	    	// login null or not 200 shows a toast and goes to login, since the account exists;
	    	// both 200 stores the user and cookie and goes home.
	    	if(regResponse.getResponse().getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	    		FlurryAgent.onEvent("RegisterActivity: Registration error");
	    		regResponse.getStrData();
	    	 	
	    		alert.setMessage("There was a problem with your registration, please check your details and try again");
	    		alert.show();
	    		
	    	} else if(loginResponse == null || loginResponse.getResponse().getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	    		FlurryAgent.onEvent("RegisterActivity: Account created but login failed");
		    	Toast.makeText(RegisterActivity.this, getString(R.string.register_success_auth_error), Toast.LENGTH_SHORT).show();
                
	    		UIUtils.goLogin(RegisterActivity.this);

	    	} else{
	    		FlurryAgent.onEvent("RegisterActivity: Registration and Login successful");

	    		// The registration response data is cast to Users, so on success the register call
	    		// must return that type.
	    		Users users = (Users)regResponse.getData();
                User user = users.getUser();
                
                // User details and cookie go to the default preferences, which SettingsActivity
                // reads back through Utils.getUserDetails and Utils.retrieveCookie.
                Utils.persistUserDetails(prefs, user);
                
                cookie = loginResponse.getCookie();
                Utils.persistCookie(prefs, cookie);
	    		
	    		UIUtils.goHome(RegisterActivity.this);
	    	}
	       
	    }
	}
	
	@Override
	protected void onStart() {
	    super.onStart();	    
		// Each start opens an analytics session with the key from resources, and onStop ends it.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();
	}
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
		
}
