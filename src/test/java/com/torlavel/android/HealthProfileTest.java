package com.torlavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.model.BodyLogEntries;
import com.torlavel.android.model.BodyLogEntry;
import com.torlavel.android.model.DuoBodyLogEntry;
import com.torlavel.android.ui.AddBodyLogEntryActivity;
import com.torlavel.android.ui.HealthProfileActivity;
import com.torlavel.android.ui.HomeActivity;
import com.torlavel.android.util.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HealthProfileTest extends AppTestCase {

	@Test
	public void addShowAndDeleteEntry() {
		Cookie cookie = signIn();
		HealthProfileActivity hp = Robolectric.setupActivity(HealthProfileActivity.class);
		// The initial load finishes before the add button is tapped.
		settle();
		hp.findViewById(R.id.button_action_add).performClick();
		ShadowActivity.IntentForResult next = shadowOf(hp).getNextStartedActivityForResult();
		assertEquals(AddBodyLogEntryActivity.class.getName(), next.intent.getComponent().getClassName());

		AddBodyLogEntryActivity add = Robolectric.buildActivity(AddBodyLogEntryActivity.class, next.intent).setup().get();
		((EditText) add.findViewById(R.id.add_body_log_entry_weight_et)).setText("70.5");
		((EditText) add.findViewById(R.id.add_body_log_entry_fat_et)).setText("21.5");
		// The units toggle makes the weight unit lb, which the stored unit shows; fat keeps %.
		add.findViewById(R.id.add_body_log_entry_weight_units_tglbtn).performClick();
		add.findViewById(R.id.save_body_log_entry_btn).performClick();
		settle();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// A fresh user's logs start empty, so entry 0 is the one just saved.
		BodyLogEntry weight = log(cookie, false).get(0).getBodyLogEntry();
		BodyLogEntry fat = log(cookie, true).get(0).getBodyLogEntry();
		assertEquals("70.5 lb", weight.getValue() + " " + weight.getUnit());
		assertEquals("21.5 %", fat.getValue() + " " + fat.getUnit());

		// Hands the add screen's OK result back to the profile, which is then expected to reload
		// its list.
		shadowOf(hp).receiveResult(next.intent, Activity.RESULT_OK, null);
		settle();
		ListView list = hp.mListView;
		await(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		// The row's date is the logged_on the server stored for the entry.
		assertEquals(weight.getLoggedOn(), text(row, R.id.row_health_profile_date_tv));
		assertEquals("weight 70.5 lb", text(row, R.id.row_health_profile_weight_tv));
		assertEquals("fat 21.5 %", text(row, R.id.row_health_profile_bodyfat_tv));

		// One Delete removes both halves of the row, so both the weight log and the fat log end up
		// empty.
		quickAction(row, "Delete");
		settle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(log(cookie, false).isEmpty());
		assertTrue(log(cookie, true).isEmpty());
	}

	@Test
	public void mergesByDateNewestFirst() throws Exception {
		Cookie cookie = signIn();
		// Dates 01-01 have weight only, 01-02 have both and 01-03 have fat only. The list shows
		// one row per date, newest first, with "-" for a missing half and floats printed as 70.0.
		post(cookie, "body_weight", 70, "2024-01-01");
		post(cookie, "body_fat", 21, "2024-01-02");
		post(cookie, "body_weight", 71, "2024-01-02");
		post(cookie, "body_fat", 20, "2024-01-03");
		HealthProfileActivity hp = Robolectric.setupActivity(HealthProfileActivity.class);
		settle();
		assertEquals("[2024-01-03 -/20.0, 2024-01-02 71.0/21.0, 2024-01-01 70.0/-]", rows(hp.mListView.getAdapter()));
	}

	@Test
	public void weightIsRequiredBodyFatIsNot() {
		Cookie cookie = signIn();
		AddBodyLogEntryActivity add = Robolectric.setupActivity(AddBodyLogEntryActivity.class);
		EditText fat = (EditText) add.findViewById(R.id.add_body_log_entry_fat_et);
		fat.setText("21");
		EditText weight = (EditText) add.findViewById(R.id.add_body_log_entry_weight_et);
		// An empty value, zero and a lone dot are each refused with the toast before any dialog or
		// save. w is the assertion message, to name the failing case.
		for (String w : new String[] {"", "0", "."}) {
			ShadowToast.reset();
			weight.setText(w);
			add.findViewById(R.id.save_body_log_entry_btn).performClick();
			assertEquals(w, "You must enter a value for your body weight", ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(add.isFinishing());
		assertTrue(log(cookie, false).isEmpty());
		assertTrue(log(cookie, true).isEmpty());

		weight.setText("80");
		// A lone dot for fat is accepted: the weight is saved and no fat entry is created.
		fat.setText(".");
		add.findViewById(R.id.save_body_log_entry_btn).performClick();
		settle();
		assertTrue(add.isFinishing());
		assertEquals(1, log(cookie, false).size());
		assertTrue(log(cookie, true).isEmpty());
	}

	@Test
	public void offlineAndExpiredSession() {
		signIn();
		NetworkInfo online = network(null);
		// Offline, the profile only toasts and starts no screen.
		HealthProfileActivity hp = Robolectric.setupActivity(HealthProfileActivity.class);
		settle();
		assertEquals(hp.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(hp).getNextStartedActivity());

		network(online);
		// An unknown session value: the load clears the stored cookie, shows the expiry toast and
		// starts Home.
		Utils.persistCookie(prefs(), new BasicClientCookie("torlavel_session", "expired"));
		hp = Robolectric.setupActivity(HealthProfileActivity.class);
		settle();
		assertNull(Utils.retrieveCookie(prefs()));
		assertTrue(ShadowToast.showedToast(hp.getString(R.string.login_auth_expired)));
		Intent home = shadowOf(hp).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
	}

	/** Waits until the task that showed the latest progress dialog has finished. */
	private static void settle() {
		// The latest dialog is captured once, so the wait follows that dialog only; a dialog must
		// already have been shown.
		Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> !progress.isShowing());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Each row as weight/fat, "-" for a missing half. */
	private static String rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each item pairs one date's weight and fat entries, and either half may be null.
			DuoBodyLogEntry d = (DuoBodyLogEntry) adapter.getItem(i);
			rows.add(d.getLoggedOn() + " " + (d.getBodyWeightLogEntry() == null ? "-" : d.getBodyWeightLogEntry().getValue()) + "/"
					+ (d.getBodyFatLogEntry() == null ? "-" : d.getBodyFatLogEntry().getValue()));
		}
		return rows.toString();
	}

	@SuppressWarnings("unchecked")
	private static List<BodyLogEntries> log(Cookie cookie, boolean fat) {
		Context app = RuntimeEnvironment.getApplication();
		return (List<BodyLogEntries>) (fat ? TorlaVel.getBodyFatLog(app, cookie) : TorlaVel.getBodyWeightLog(app, cookie)).getData();
	}

	/** Records an entry logged on a date, then lets the clock pass its created_at so the next one is newer. */
	private static void post(Cookie cookie, String metric, float value, String date) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(api.baseUrl() + "/body_log_entries").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
		c.getOutputStream().write(("{\"body_log_entry\":{\"body_metric_identifier\":\"" + metric
				+ "\",\"unit\":\"kg\",\"value\":" + value + ",\"logged_on\":\"" + date + "\"}}").getBytes());
		// getResponseCode sends the request and waits for its answer.
		assertEquals(200, c.getResponseCode());
		long now = System.currentTimeMillis();
		// Waits for the millisecond clock to move, since two posts within one millisecond could
		// carry equal created_at values.
		while (System.currentTimeMillis() <= now) {
			Thread.yield();
		}
	}
}
