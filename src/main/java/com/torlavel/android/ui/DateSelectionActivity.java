/*
 * Reads the food JSON, meal index and servings that UIUtils.goDateSelection put in the intent, and
 * shows day, month and year wheels that start on today. On Next it turns the wheels into a
 * Calendar, clamps the day to the month's length and posts the entry from an AsyncTask. The task's
 * result decides what follows: the food log for that date on a 200, a cleared session and the home
 * screen on a 401, or a toast otherwise. FlurryAgent sessions open in onStart and close in onStop.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpStatus;
import org.json.JSONException;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Last step of logging a food: pick the day it was eaten, record the entry, then show that day's
 * food log.
 */
public class DateSelectionActivity extends Activity {

	public static final String TAG = "DateSelectionActivity";

	/**
	 * Produces the yyyy-MM-dd text that addFoodLogEntry sends, in the device's default time zone.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };
	/**
	 * The year wheel ends on this year and goes back YEARS - 1 years.
	 */
	private static final int YEARS = 5;

	private SharedPreferences prefs;
	/**
	 * These extras are copied once in onCreate and read later by RecordFoodTask.
	 */
	String json = null;
	int mealTimeId;
	float servings;
	/**
	 * The year at wheel index 0; index i means year firstYear + i.
	 */
	int firstYear;
	WheelView dayWheel;
	WheelView monthWheel;
	WheelView yearWheel;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_selection);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// The screen cannot work without its extras, so a launch without any fails at once.
			throw new RuntimeException(getString(R.string.error_api_extras_missing));
		}
		json = extras.getString(UIUtils.INTENT_EXTRA_FOOD_JSON);
		// getInt and getFloat give 0 when a key is absent, which for the meal means no meal.
		mealTimeId = extras.getInt(UIUtils.INTENT_EXTRA_MEALTIME);
		servings = extras.getFloat(UIUtils.INTENT_EXTRA_SERVINGS);

		// the footer's Cancel button is hidden unless a screen shows it
		findViewById(R.id.footer_cancel_btn).setVisibility(View.VISIBLE);

		// the wheels start on today
		Calendar today = Calendar.getInstance();
		// Always 31 days whatever the month, because getSelectedDate clamps any day the month
		// lacks; index i stands for day i + 1.
		String[] days = new String[31];
		for (int i = 0; i < days.length; i++) {
			days[i] = String.valueOf(i + 1);
		}
		// With current year Y and YEARS 5, firstYear is Y - 4 and the wheel lists Y - 4 to Y, so
		// index YEARS - 1 picks Y.
		firstYear = today.get(Calendar.YEAR) - YEARS + 1;
		String[] years = new String[YEARS];
		for (int i = 0; i < years.length; i++) {
			years[i] = String.valueOf(firstYear + i);
		}
		dayWheel = setUpWheel(R.id.day, days, today.get(Calendar.DAY_OF_MONTH) - 1);
		// Month indexes 0 to 11 match Calendar.MONTH directly, so no offset is needed.
		monthWheel = setUpWheel(R.id.month, MONTHS, today.get(Calendar.MONTH));
		yearWheel = setUpWheel(R.id.year, years, YEARS - 1);
	}

	private WheelView setUpWheel(int id, String[] values, int current) {
		WheelView wheel = (WheelView) findViewById(id);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, values);
		adapter.setItemResource(R.layout.view_wheel_text_item);
		adapter.setItemTextResource(R.id.text);
		wheel.setViewAdapter(adapter);
		wheel.setVisibleItems(5);
		wheel.setCurrentItem(current);
		return wheel;
	}

	/**
	 * The chosen day; a day past the month's end (30 February) becomes the month's last day.
	 */
	private Calendar getSelectedDate() {
		Calendar date = Calendar.getInstance();
		// The day is set to 1 first so that setting the month and year cannot roll over, and
		// getActualMaximum then reports the chosen month's length; the time of day stays as now.
		date.set(firstYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
		// E.g. with the day wheel on 31 and April chosen, min(31, 30) gives the 30th.
		date.set(Calendar.DAY_OF_MONTH,
				Math.min(dayWheel.getCurrentItem() + 1, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return date;
	}

	public void onClickHandler(View target) {
		switch (target.getId()) {
		case R.id.footer_previous_btn:
			FlurryAgent.onEvent(TAG + ": Previous button pressed");
			finish();
			break;
		case R.id.footer_cancel_btn:
			FlurryAgent.onEvent(TAG + ": Cancel button pressed");
			finish();
			break;
		case R.id.footer_next_btn:
			FlurryAgent.onEvent(TAG + ": Next button pressed");
			// The date is fixed at click time, so turning the wheels while the task runs does not
			// change it.
			new RecordFoodTask(getSelectedDate()).execute();
			break;
		}
	}

	/**
	 * Records the food eaten, then opens the food log on its day, clearing the selection screens.
	 */
	private class RecordFoodTask extends AsyncTask<Void, Void, TorlaVelResponse> {
		private final ProgressDialog progressDialog = new ProgressDialog(DateSelectionActivity.this);
		private final Calendar date;

		RecordFoodTask(Calendar date) {
			this.date = date;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getResources().getText(R.string.recording_food));
			progressDialog.show();
		}

		@Override
		protected TorlaVelResponse doInBackground(Void... params) {
			// offline: no request, reported as network unavailable
			if (!Utils.isOnline(DateSelectionActivity.this)) {
				return null;
			}
			try {
				// Only the id from the food JSON is sent; a parse error also ends in null and
				// shows the network toast.
				int foodId = Utils.foodJsonToPojo(json).getId();
				// The stored cookie is read at request time, not when the screen opened.
				return TorlaVel.addFoodLogEntry(DateSelectionActivity.this, Utils.retrieveCookie(prefs), foodId,
						servings, mealTimeId, FORMAT.format(date.getTime()));
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(TorlaVelResponse result) {
			try {
				// If dismissing throws, the result is dropped and no toast or screen follows.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			if (result == null) {
				Toast.makeText(DateSelectionActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
			} else if (result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				FlurryAgent.onEvent(TAG + ": Food recorded");
				Intent intent = new Intent(DateSelectionActivity.this, NutritionActivity.class);
				// With CLEAR_TOP, an existing NutritionActivity in the task comes to the top and
				// the selection screens above it finish; the date travels as epoch milliseconds.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(UIUtils.INTENT_EXTRA_DATE, date.getTimeInMillis());
				startActivity(intent);
			} else if (result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				// A 401 means the server no longer accepts the stored session, so it is cleared
				// before going home.
				Utils.persistCookie(prefs, null);
				Toast.makeText(DateSelectionActivity.this, getString(R.string.login_auth_expired), Toast.LENGTH_SHORT).show();
				UIUtils.goHomeTop(DateSelectionActivity.this);
			} else {
				Toast.makeText(DateSelectionActivity.this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
			}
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
