/*
 * Lets the user record a body weight and an optional body-fat percentage, and posts each one to
 * the server as a separate entry. The save button checks the weight field, then starts a
 * background task. That task sends the weight entry and, when the fat field is filled in, the fat
 * entry, using the session cookie read in onCreate. Once both calls return, an unauthorized reply
 * clears the cookie and opens the home screen, and the screen closes with RESULT_OK if at least
 * one entry was accepted.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.model.BodyLogEntries;
import com.torlavel.android.model.BodyLogEntry;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBodyLogEntryActivity extends Activity {

	public static final String TAG = "AddBodyLogEntryActivity";
	
	private SharedPreferences prefs;
	/**
	 * Session cookie loaded once in onCreate and sent with every request this screen makes.
	 */
	private Cookie cookie;
	private EditText mFatEt;
	private EditText mWeightEt;
	/**
	 * Its current label text is sent as the weight unit.
	 */
	private ToggleButton mWeightUnitsTb;
	private TextView summary;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_body_log_entry);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		cookie = Utils.retrieveCookie(prefs);
		mFatEt = (EditText)findViewById(R.id.add_body_log_entry_fat_et);
		mWeightEt = (EditText)findViewById(R.id.add_body_log_entry_weight_et);
		mWeightUnitsTb = (ToggleButton)findViewById(R.id.add_body_log_entry_weight_units_tglbtn);
		
		summary = (TextView) findViewById(R.id.add_body_log_entry_summary_tv);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ReenieBeanie.ttf");
		summary.setTypeface(tf);
		summary.setTextSize(25);
		

	}
	
	public void onClickHandler(View target) {
		switch (target.getId()) {
		case R.id.save_body_log_entry_btn:
			// Weight is required: an empty field, or text that is exactly "0" or ".", shows a
			// toast and sends nothing, while any other text, such as "72.5", starts the save task.
			FlurryAgent.onEvent("AddBodyLogEntryActivity: Save button pressed");
			// save entry to server
			if(TextUtils.isEmpty(mWeightEt.getText()) || mWeightEt.getText().toString().equalsIgnoreCase("0") || mWeightEt.getText().toString().equalsIgnoreCase(".")){
				FlurryAgent.onEvent("AddBodyLogEntryActivity: User asked to enter value for body weight");				
				Toast.makeText(this, "You must enter a value for your body weight", Toast.LENGTH_SHORT).show();
			}else{
				new AddHealthProfileTask().execute();				
			}
			break;
		// The previous and next buttons only move focus between the weight and fat fields.
		case R.id.body_log_entry_prev_btn:
			FlurryAgent.onEvent("AddBodyLogEntryActivity: Previous button pressed");
			mWeightEt.requestFocus();
			break; 
		case R.id.body_log_entry_next_btn:
			FlurryAgent.onEvent("AddBodyLogEntryActivity: Next button pressed");
			mFatEt.requestFocus();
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

	/**
	 * Builds a request body of the form {"body_log_entry": {"body_metric_identifier", "unit",
	 * "value", "body_metric_id": 0}}; for example ("body_weight", 72.5, "kg") nests those three
	 * values under body_log_entry. A JSONException is only printed, so the object is returned as
	 * far as it was filled.
	 */
	public static JSONObject buildBodyLogEntry(String type, float val, String unit) {
		JSONObject entryJson = new JSONObject();
		JSONObject bodyLogEntry = new JSONObject();
		try {
			entryJson.put("body_metric_identifier", type);
			entryJson.put("unit", unit);
			entryJson.put("value", val);
			entryJson.put("body_metric_id", 0);
			bodyLogEntry.put("body_log_entry", entryJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyLogEntry;
	}
	
	
	/**
	 * Posts the entries off the UI thread; each response field stays null for any request that was
	 * not made, and onPostExecute reads null as not sent or offline.
	 */
	private class AddHealthProfileTask extends AsyncTask<Void, Void, Void> {
		
		private TorlaVelResponse weightResponse;
		private TorlaVelResponse fatResponse;
		private final ProgressDialog progressDialog = new ProgressDialog(AddBodyLogEntryActivity.this);

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getResources().getText(R.string.saving_entry));
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "in doInBackground");

			// When offline neither request is made, so both responses stay null.
			if(Utils.isOnline(AddBodyLogEntryActivity.this)){
				
				BodyLogEntry weightBodyLog = new BodyLogEntry();
				BodyLogEntries weightBodyLogEntries = new BodyLogEntries();
				if(!TextUtils.isEmpty(mWeightEt.getText())){
					weightBodyLog.setBodyMetricIdentifier("body_weight");
					float weightVal = Float.parseFloat(mWeightEt.getText().toString());
					weightBodyLog.setValue(weightVal);
					String units = mWeightUnitsTb.getText().toString();
					weightBodyLog.setUnit(units);
					weightBodyLogEntries.setBodyLogEntry(weightBodyLog);
					weightResponse = TorlaVel.addBodyLogEntry(AddBodyLogEntryActivity.this, cookie, weightBodyLogEntries);
				}
				
				BodyLogEntry fatBodyLog = new BodyLogEntry();
				BodyLogEntries fatBodyLogEntries = new BodyLogEntries();
				// Body fat may stay empty, and a lone "." counts as empty.
				if(!TextUtils.isEmpty(mFatEt.getText()) && !mFatEt.getText().toString().equals(".")){
					fatBodyLog.setBodyMetricIdentifier("body_fat");
					float fatVal = Float.parseFloat(mFatEt.getText().toString());
					fatBodyLog.setValue(fatVal);
					fatBodyLog.setUnit("%");
					fatBodyLogEntries.setBodyLogEntry(fatBodyLog);
					fatResponse = TorlaVel.addBodyLogEntry(AddBodyLogEntryActivity.this, cookie, fatBodyLogEntries);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If dismissing the dialog throws, the task stops here and no result is shown.
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}			
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}			
			// Both null means the device was offline or neither call returned a response.
			if(weightResponse == null && fatResponse == null){
				Toast.makeText(AddBodyLogEntryActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();				
			}else{
				// Either reply being unauthorized clears the stored cookie and returns to the home
				// screen; if both are, this happens twice.
				if (fatResponse != null && fatResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					Utils.persistCookie(prefs, null);
					Toast.makeText(AddBodyLogEntryActivity.this, getString(R.string.login_auth_expired), Toast.LENGTH_SHORT).show();
					UIUtils.goHomeTop(AddBodyLogEntryActivity.this);
				}			
				if (weightResponse!= null && weightResponse.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					Utils.persistCookie(prefs, null);
					Toast.makeText(AddBodyLogEntryActivity.this, getString(R.string.login_auth_expired), Toast.LENGTH_SHORT).show();
					UIUtils.goHomeTop(AddBodyLogEntryActivity.this);
				}	
				// One accepted entry is enough to report success: with weight 200 and fat 500 the
				// screen still finishes with RESULT_OK, and with weight 401 and fat 200 the cookie
				// is cleared, home is opened, and the screen then finishes as well.
				if ((fatResponse != null && fatResponse.getResponse().getStatusLine().getStatusCode()==HttpStatus.SC_OK) || 
					(weightResponse != null && weightResponse.getResponse().getStatusLine().getStatusCode()==HttpStatus.SC_OK)){
					FlurryAgent.onEvent("AddBodyLogEntryActivity: BodyLogEntry successfully added");					
					setResult(Activity.RESULT_OK);
				    finish();
				}else{
					Toast.makeText(AddBodyLogEntryActivity.this, getString(R.string.add_body_log_entry_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	

}
