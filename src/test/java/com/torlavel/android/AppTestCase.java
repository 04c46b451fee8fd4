package com.torlavel.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlavel.android.api.AuthResponse;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.model.Users;
import com.torlavel.android.util.Utils;

import java.util.function.BooleanSupplier;

import org.apache.http.cookie.Cookie;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StatusServer;
import stubs.WebApiServer;

/**
 * Runs the app under Robolectric against the web API and scan-status stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Set once by startStandIns and reused by every test class; nothing here stops these servers.
	 */
	static WebApiServer api;
	static StatusServer status;
	/**
	 * Counter behind signIn's names (user1, user2, …). It is static, so names never repeat within
	 * one JVM.
	 */
	private static int users;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Null only for the first class, so later classes reuse the same servers, and with them
		// the same stored users and ports.
		if (api == null) {
			api = WebApiServer.start(0);
			status = StatusServer.start(0);
		}
		System.setProperty("torlavel.api.url", api.baseUrl());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(status.port()));
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Registers a new user through the API client and stores its session, as signing in does. */
	protected static Cookie signIn() {
		// Pre-increment, so the first user is user1.
		String name = "user" + (++users);
		TorlaVel.registerUser(RuntimeEnvironment.getApplication(), name + "@mail.example", name, "secret1");
		// Logs in with the password just registered. A null answer fails the test.
		AuthResponse auth = TorlaVel.login(RuntimeEnvironment.getApplication(), name, "secret1");
		assertNotNull(auth);
		Users details = (Users) TorlaVel.getUserDetails(RuntimeEnvironment.getApplication(), auth.getCookie()).getData();
		// Writes to the same default preferences that prefs() reads and that the sign-in screen
		// fills, so screens opened afterwards see a signed-in user.
		Utils.persistUserDetails(prefs(), details.getUser());
		Utils.persistCookie(prefs(), auth.getCookie());
		return auth.getCookie();
	}

	/** Runs the main looper until the condition holds, while the app's background work goes on. */
	protected static void await(BooleanSupplier condition) {
		// The 15-second deadline is only checked after the condition fails, so a condition that
		// holds after the first idle always returns.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling runs work posted to the main thread, including results handed back by
			// background threads. The 10 ms sleep between rounds lets those threads make progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sets the active network (null: offline) and returns the one it replaces. */
	protected static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		// Only the shadow's active network changes. Passing back the returned value restores the
		// previous state.
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	/** Opens the row's quick actions and taps the one titled title. */
	protected static void quickAction(View row, String title) {
		// The tap is expected to show a popup window whose tracks container holds one child per
		// action. Each child is matched on its title text, and a title that is not found fails the
		// test.
		row.findViewById(R.id.context_rail_affordance).performClick();
		ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(net.londatiga.android.R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View item = tracks.getChildAt(i);
			if (((TextView) item.findViewById(net.londatiga.android.R.id.title)).getText().toString().equals(title)) {
				item.performClick();
				return;
			}
		}
		throw new AssertionError("no quick action " + title);
	}

	/** Waits for the activity to start another screen and returns that intent. */
	protected static Intent awaitStarted(Activity activity) {
		// peek leaves the intent queued and getNextStartedActivity then takes it, so a later call
		// waits for a further start.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
