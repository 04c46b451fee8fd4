/*
 * Robolectric tests of the home and settings screens, built on the signIn, prefs and awaitStarted
 * helpers of AppTestCase. Each test builds activities, clicks their views or menu items, and reads
 * the intents the shadows recorded to see which screen or service was started next. assertSignOut
 * checks sign-out the same way on both screens. It takes the ActivityController rather than the
 * bare activity so that it can pause and resume the screen.
 */
package com.torlavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.torlavel.android.service.SyncService;
import com.torlavel.android.ui.HealthProfileActivity;
import com.torlavel.android.ui.HomeActivity;
import com.torlavel.android.ui.LoginActivity;
import com.torlavel.android.ui.NutritionActivity;
import com.torlavel.android.ui.SettingsActivity;
import com.torlavel.android.ui.SupportActivity;
import com.torlavel.android.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppTestCase {

	/**
	 * Clicks the view and compares the class of the next recorded intent. getNextStartedActivity
	 * removes that intent from the shadow's queue, so consecutive calls on one activity each see
	 * only the screen opened by their own click.
	 */
	private static void assertOpens(Activity from, int viewId, Class<?> screen) {
		from.findViewById(viewId).performClick();
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	/** Signs out on the screen, then checks the cookie is gone and that coming back to it opens login. */
	private static void assertSignOut(ActivityController<? extends Activity> screen, Runnable signOut) {
		signOut.run();
		assertNull(Utils.retrieveCookie(prefs()));
		// Sign-out itself must start nothing. The test expects login to appear only when the
		// screen is resumed again, which pause().resume() then triggers.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		screen.pause().resume();
		assertEquals(LoginActivity.class.getName(), awaitStarted(screen.get()).getComponent().getClassName());
	}

	@Test
	public void startWithoutSessionOpensLogin() {
		// No signIn here, so no cookie is stored and creating home leads straight to login.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(LoginActivity.class.getName(), awaitStarted(home).getComponent().getClassName());
	}

	@Test
	public void homeOpensOptionsAndSignsOut() {
		signIn();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		assertOpens(home.get(), R.id.home_nutrition_option, NutritionActivity.class);
		assertOpens(home.get(), R.id.home_health_profile_option, HealthProfileActivity.class);
		assertOpens(home.get(), R.id.home_settings_option, SettingsActivity.class);
		assertSignOut(home, () -> shadowOf(home.get()).clickMenuItem(R.id.menu_logout));
	}

	@Test
	public void homeSyncsCalorieGoalOnceADay() {
		signIn();
		// The shadow only records the started service and does not run it. The test therefore
		// builds SyncService itself from the same intent.
		Intent sync = shadowOf(Robolectric.setupActivity(HomeActivity.class)).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		long before = System.currentTimeMillis();
		// Flags 0 and start id 1, as for a first start.
		Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
		// Waits until the sync has stored a calorie goal of 2000.
		await(() -> Utils.getCalorieDietGoal(prefs()) == 2000);
		// A timestamp no older than before shows that this sync wrote the goal, not an earlier
		// run.
		assertTrue(Utils.getCalorieDietGoalTimestamp(prefs()) >= before);
		// a fresh goal: no sync
		assertNull(shadowOf(Robolectric.setupActivity(HomeActivity.class)).getNextStartedService());
		// a goal over a day old: sync again
		prefs().edit().putLong("calorie_diet_goal_timestamp", before - 25 * 3600 * 1000L).commit();
		// The timestamp was moved back by 25 × 3600 × 1000 = 90,000,000 ms, which is 25 hours.
		// commit() writes it synchronously, before this home is created and reads it.
		assertNotNull(shadowOf(Robolectric.setupActivity(HomeActivity.class)).getNextStartedService());
	}

	@Test
	public void settingsShowsAccountSupportAndSignsOut() {
		signIn();
		String name = Utils.getUserDetails(prefs()).getUsername();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity s = settings.get();
		assertEquals("Account: " + name, ((TextView) s.findViewById(R.id.settings_account_username_tv)).getText().toString());
		assertEquals("Plan: Free", ((TextView) s.findViewById(R.id.settings_account_type_tv)).getText().toString());
		assertEquals("Version: 1.0", ((TextView) s.findViewById(R.id.settings_app_version_tv)).getText().toString());
		s.findViewById(R.id.settings_support_btn).performClick();
		Intent support = shadowOf(s).getNextStartedActivity();
		assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
		// The intent recorded from the settings click is handed to the new SupportActivity, so it
		// sees the same extras that settings put in.
		WebView web = Robolectric.buildActivity(SupportActivity.class, support).setup().get().findViewById(R.id.support_web_engine);
		assertEquals(api.baseUrl() + "/support", shadowOf(web).getLastLoadedUrl());
		// Same check as on home, but sign-out comes from a button instead of the options menu.
		assertSignOut(settings, () -> s.findViewById(R.id.settings_sign_out_btn).performClick());
	}
}
