package com.torlavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.ui.HomeActivity;
import com.torlavel.android.ui.LoginActivity;
import com.torlavel.android.ui.RegisterActivity;
import com.torlavel.android.util.Utils;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

	/** A username no other test has registered. */
	private static String newName() {
		// Base 36 of System.nanoTime after a leading letter: for example 1000 gives "ars". A long
		// has at most 13 base-36 digits plus a sign, so the name stays within the 3 to 30
		// characters the username pattern allows.
		return "a" + Long.toString(System.nanoTime(), 36);
	}

	private static String register(String name) {
		// Registers through the API client rather than the screen, with an email derived from the
		// name and the fixed password secret1 that the sign-in tests later type; the API's answer
		// is ignored.
		TorlaVel.registerUser(RuntimeEnvironment.getApplication(), name + "@mail.example", name, "secret1");
		return name;
	}

	/**
	 * Sets the text without moving focus, unlike enter, so no focus-driven check starts.
	 */
	private static EditText field(Activity a, int id, String text) {
		EditText et = a.findViewById(id);
		et.setText(text);
		return et;
	}

	/** Types into a register field, then moves the focus on, which starts its check. */
	private static EditText enter(Activity a, int id, String text) {
		EditText et = field(a, id, text);
		// Focusing the field and then the password field makes the field lose focus. enter is only
		// used for fields other than password.
		et.requestFocus();
		a.findViewById(R.id.password).requestFocus();
		return et;
	}

	private static void awaitError(EditText et, int message) {
		// The message is resolved once. String.valueOf turns a null error into "null", so the
		// condition stays false until the error is set.
		String expected = et.getContext().getString(message);
		await(() -> expected.equals(String.valueOf(et.getError())));
	}

	private static void awaitTick(EditText et) {
		await(() -> {
			// Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right,
			// bottom), and the tick is recognised by the resource it was created from.
			Drawable right = et.getCompoundDrawables()[2];
			return right != null && shadowOf(right).getCreatedFromResId() == R.drawable.tick;
		});
		// A tick shown while an error is still set fails here.
		assertNull(et.getError());
	}

	@Test
	public void signInStoresSessionAndOpensHome() {
		String name = register(newName());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		field(login, R.id.username, name);
		field(login, R.id.password, "secret1");
		// The click's outcome arrives asynchronously: awaitStarted pumps the looper until the Home
		// intent is queued, and by then the session and details are expected in preferences.
		login.findViewById(R.id.login_button).performClick();
		assertEquals(HomeActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
		assertNotNull(Utils.retrieveCookie(prefs()));
		assertEquals(name, Utils.getUserDetails(prefs()).getUsername());
	}

	@Test
	public void registerChecksFieldsThenSignsInAndOpensHome() {
		String name = newName();
		RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
		// Email first, then username, each waiting for its tick. The password only gets field
		// because it has no server check.
		awaitTick(enter(reg, R.id.register_email_et, name + "@mail.example"));
		awaitTick(enter(reg, R.id.username, name));
		field(reg, R.id.password, "secret1");
		reg.findViewById(R.id.register_button).performClick();
		assertEquals(HomeActivity.class.getName(), awaitStarted(reg).getComponent().getClassName());
		assertNotNull(Utils.retrieveCookie(prefs()));
		assertEquals(name, Utils.getUserDetails(prefs()).getUsername());
	}

	@Test
	public void loginRejectsBadInputWrongPasswordAndOffline() {
		String name = register(newName());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// "a b" fails the username pattern on its space, so only the username shows an error and
		// the valid password gets none.
		EditText user = field(login, R.id.username, "a b");
		EditText pass = field(login, R.id.password, "secret1");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.login_username_validation_error), user.getError().toString());
		assertNull(pass.getError());

		field(login, R.id.username, name);
		// Five characters, one short of the six-character minimum.
		field(login, R.id.password, "12345");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.login_password_validation_error), pass.getError().toString());

		// Goes offline and keeps the replaced network so it can be restored. The login must toast
		// without ever opening a dialog.
		NetworkInfo online = network(null);
		field(login, R.id.password, "secret1");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		network(online);
		field(login, R.id.password, "wrong-password");
		login.findViewById(R.id.login_button).performClick();
		// A wrong password does reach the server. Its refusal becomes a password error, with no
		// cookie stored and no screen started.
		awaitError(pass, R.string.login_auth_error);
		assertNull(Utils.retrieveCookie(prefs()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerAvailabilityAnswersAndRefusal() throws Exception {
		// The registered name is also the prefix of its email, so both the email and the username
		// checks report it as taken.
		String taken = register(newName());
		RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
		EditText email = enter(reg, R.id.register_email_et, taken + "@mail.example");
		awaitError(email, R.string.register_email_validation_error_taken);
		EditText user = enter(reg, R.id.username, taken);
		awaitError(user, R.string.register_username_validation_error_taken);

		// Only the email is swapped for a fresh one, so the username field still holds the taken
		// name. The registration is expected to be refused with this dialog and no stored session.
		field(reg, R.id.register_email_et, newName() + "@mail.example");
		field(reg, R.id.password, "secret1");
		reg.findViewById(R.id.register_button).performClick();
		String problem = "There was a problem with your registration, please check your details and try again";
		await(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && alert.isShowing() && problem.equals(String.valueOf(shadowOf(alert).getMessage()));
		});
		assertNull(Utils.retrieveCookie(prefs()));

		// With no active network, each availability check puts network_unavailable on its field as
		// an error, not as a toast.
		NetworkInfo online = network(null);
		awaitError(enter(reg, R.id.register_email_et, newName() + "@mail.example"), R.string.network_unavailable);
		awaitError(enter(reg, R.id.username, newName()), R.string.network_unavailable);
		network(online);

		// A loopback server on a free port (0) answers every path with 500 and no body (-1
		// length), so both checks meet a server failure instead of an answer.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		failing.start();
		System.setProperty("torlavel.api.url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/api");
		try {
			awaitError(enter(reg, R.id.register_email_et, newName() + "@mail.example"), R.string.register_email_validation_error_unknown);
			awaitError(enter(reg, R.id.username, newName()), R.string.register_username_validation_error_unknown);
		} finally {
			System.setProperty("torlavel.api.url", api.baseUrl());
			failing.stop(0);
		}
	}
}
