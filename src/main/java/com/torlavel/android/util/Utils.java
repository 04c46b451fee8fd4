/*
 * Keeps the app's persistent state in the default SharedPreferences under fixed keys: the session
 * cookie split into four strings, the user as Gson JSON, favourite ids as a comma-joined list, and
 * the calorie goal with the time it was saved. Every write ends in commit(), which writes before
 * returning. Also builds the HTTP client that TorlaVel and picture downloads use: a new client per
 * call, with a single-connection manager whose https sockets come from TLS_SOCKET_FACTORY. It also
 * converts foods between JSON and objects for intents.
 */
package com.torlavel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.torlavel.android.model.DietGoal;
import com.torlavel.android.model.Food;
import com.torlavel.android.model.FoodLogEntry;
import com.torlavel.android.model.User;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

/**
 * Session cookie, user details, favourite ids and the calorie goal kept in the default
 * SharedPreferences, and small helpers shared by the screens.
 */
public class Utils {

	private static final String TAG = "Utils";

	private static final String PREF_COOKIE_NAME = "cookie_name";
	private static final String PREF_COOKIE_VALUE = "cookie_value";
	private static final String PREF_COOKIE_DOMAIN = "cookie_domain";
	private static final String PREF_COOKIE_PATH = "cookie_path";
	private static final String PREF_USER = "user_details";
	private static final String PREF_FAVOURITE_IDS = "favourite_ids";
	private static final String PREF_CALORIE_GOAL = "calorie_diet_goal";
	private static final String PREF_CALORIE_GOAL_TIMESTAMP = "calorie_diet_goal_timestamp";

	private static final Gson GSON = new Gson();

	/**
	 * https over the platform's default SSLSocketFactory, checking the server's host name.
	 */
	private static final ConnectionSocketFactory TLS_SOCKET_FACTORY = new PlainConnectionSocketFactory() {
		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			// The plain factory makes the TCP connection, and the TLS layer is then put over it.
			Socket plain = super.connectSocket(timeout, socket, host, remote, local, context);
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(plain, host.getHostName(), remote.getPort(), true);
			SSLParameters params = tls.getSSLParameters();
			// Without this setting, the handshake would accept a valid certificate issued for any
			// host name.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(params);
			// Handshaking here makes certificate or name failures surface as an IOException from
			// connect, which TorlaVel.send() turns into null.
			tls.startHandshake();
			return tls;
		}
	};

	/**
	 * @return the stored session cookie, or null when none is stored
	 */
	public static Cookie retrieveCookie(SharedPreferences prefs) {
		// The value alone decides whether a cookie is stored; the other three keys are read as
		// they are, possibly null.
		String value = prefs.getString(PREF_COOKIE_VALUE, null);
		if (value == null) {
			return null;
		}
		BasicClientCookie cookie = new BasicClientCookie(prefs.getString(PREF_COOKIE_NAME, null), value);
		cookie.setDomain(prefs.getString(PREF_COOKIE_DOMAIN, null));
		cookie.setPath(prefs.getString(PREF_COOKIE_PATH, null));
		return cookie;
	}

	/**
	 * Stores the cookie's name, value, domain and path; a null cookie clears the stored one.
	 */
	public static void persistCookie(SharedPreferences prefs, Cookie cookie) {
		SharedPreferences.Editor editor = prefs.edit();
		if (cookie == null) {
			// All four keys go together, so clearing the cookie leaves no partial entry behind.
			editor.remove(PREF_COOKIE_NAME).remove(PREF_COOKIE_VALUE).remove(PREF_COOKIE_DOMAIN).remove(PREF_COOKIE_PATH);
		} else {
			editor.putString(PREF_COOKIE_NAME, cookie.getName())
					.putString(PREF_COOKIE_VALUE, cookie.getValue())
					.putString(PREF_COOKIE_DOMAIN, cookie.getDomain())
					.putString(PREF_COOKIE_PATH, cookie.getPath());
		}
		editor.commit();
	}

	public static void persistUserDetails(SharedPreferences prefs, User user) {
		prefs.edit().putString(PREF_USER, GSON.toJson(user)).commit();
	}

	/**
	 * @return the stored user, or null when none is stored
	 */
	public static User getUserDetails(SharedPreferences prefs) {
		return GSON.fromJson(prefs.getString(PREF_USER, null), User.class);
	}

	/**
	 * @return a new list of the stored favourite food ids (empty if none)
	 */
	public static ArrayList<Integer> getFavouriteIds(SharedPreferences prefs) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Ids are stored joined by commas, e.g. "3,7". The empty default and any empty piece are
		// skipped, and a non-numeric piece throws NumberFormatException.
		String stored = prefs.getString(PREF_FAVOURITE_IDS, "");
		for (String id : TextUtils.split(stored, ",")) {
			if (id.length() > 0) {
				ids.add(Integer.valueOf(id));
			}
		}
		return ids;
	}

	public static void setFavouriteIds(SharedPreferences prefs, ArrayList<Integer> ids) {
		// An empty list stores an empty string, which reads back as an empty list.
		prefs.edit().putString(PREF_FAVOURITE_IDS, TextUtils.join(",", ids)).commit();
	}

	public static void addFavouriteId(SharedPreferences prefs, int id) {
		ArrayList<Integer> ids = getFavouriteIds(prefs);
		// Duplicates are kept out: adding 7 to "3,7" writes nothing.
		if (!ids.contains(id)) {
			ids.add(id);
			setFavouriteIds(prefs, ids);
		}
	}

	public static void removeFavouriteId(SharedPreferences prefs, int id) {
		ArrayList<Integer> ids = getFavouriteIds(prefs);
		// Boxing selects remove(Object), which deletes the value id, whereas remove(int) would
		// delete by position; e.g. removing 3 from "3,7" stores "7".
		ids.remove(Integer.valueOf(id));
		setFavouriteIds(prefs, ids);
	}

	/**
	 * Stores the goal's value and the time it was stored.
	 */
	public static void persistCalorieDietGoal(SharedPreferences prefs, DietGoal goal) {
		prefs.edit().putInt(PREF_CALORIE_GOAL, goal.getValue())
				.putLong(PREF_CALORIE_GOAL_TIMESTAMP, new Date().getTime()).commit();
	}

	/**
	 * @return the stored daily calorie goal, 0 before the first sync
	 */
	public static int getCalorieDietGoal(SharedPreferences prefs) {
		return prefs.getInt(PREF_CALORIE_GOAL, 0);
	}

	/**
	 * @return when the calorie goal was stored (ms since the epoch), 0 if never
	 */
	public static long getCalorieDietGoalTimestamp(SharedPreferences prefs) {
		return prefs.getLong(PREF_CALORIE_GOAL_TIMESTAMP, 0);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null and counts as offline, as does a network that exists but is
		// not connected.
		return info != null && info.isConnected();
	}

	public static Food foodJsonToPojo(String json) throws JSONException {
		try {
			// A null string gives null rather than an exception.
			return GSON.fromJson(json, Food.class);
		} catch (JsonParseException e) {
			// Gson's unchecked parse errors become a checked JSONException, so callers such as
			// RecordFoodTask handle them in one catch.
			throw new JSONException(e.getMessage());
		}
	}

	public static String foodPojoToJson(Food food) {
		// The transient json field is left out, and Gson's defaults omit null fields.
		return GSON.toJson(food);
	}

	/**
	 * The food of a log entry, as far as the entry tells it: id, name and picture.
	 */
	public static Food foodFromFoodLogEntry(FoodLogEntry entry) {
		// Serving size, calories and macros stay at their defaults, 0 or null, because the entry's
		// own amounts are for the servings eaten, not per serving.
		Food food = new Food();
		food.setId(entry.getFoodId());
		food.setName(entry.getFoodName());
		food.setFoodPictureUrl(entry.getFoodPictureUrl());
		return food;
	}

	/**
	 * A new HTTP client for the web API and its pictures; it ignores the JVM's proxy settings.
	 * httpclient's own TLS socket factory cannot load where the platform carries older copies of
	 * org.apache.http.conn.ssl (Android's framework, Robolectric's android-all), so the client gets
	 * a connection manager of its own.
	 */
	public static CloseableHttpClient createHttpClient() {
		return HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", TLS_SOCKET_FACTORY)
						.build()))
				.build();
	}

	/**
	 * Downloads and decodes a picture; blocks, so run it off the UI thread.
	 *
	 * @return the bitmap, or null if it could not be fetched or decoded
	 */
	public static Bitmap getBitmapFromUrl(String url) {
		try (CloseableHttpClient client = createHttpClient();
				CloseableHttpResponse response = client.execute(new HttpGet(url))) {
			// Any status other than 200 gives null without reading the body.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			// Decoding runs inside the try, while the response is still open.
			return BitmapFactory.decodeStream(response.getEntity().getContent());
		} catch (IOException e) {
			Log.e(TAG, "getBitmapFromUrl " + url + ": " + e);
			return null;
		}
	}
}
