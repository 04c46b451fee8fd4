/*
 * Wraps each endpoint of the web API in one static blocking method. Each method builds a URL from
 * getBaseUrl(), attaches a body where one is needed and hands the request to send(). send() adds
 * the session cookie header, runs the request on a fresh client from Utils.createHttpClient(),
 * reads the whole body and parses a 200 with Gson. login is the one call that bypasses send(): it
 * runs with a cookie store of its own so it can catch the cookie the server sets. Calls share no
 * state beyond the Gson instance and the list types, and only logout reads its Context.
 */
package com.torlavel.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlavel.android.model.BodyLogEntries;
import com.torlavel.android.model.DietGoals;
import com.torlavel.android.model.FoodLogEntries;
import com.torlavel.android.model.Foods;
import com.torlavel.android.model.Users;
import com.torlavel.android.util.Utils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Client of the tracker's web API. Every call blocks, so callers run it off the UI thread. Each one
 * sends the session cookie it is given, parses a 200 body into the models and returns null when no
 * response came. The base URL is the JVM setting torlavel.api.url, read on every call. The HTTP
 * client is Utils.createHttpClient(), which ignores the JVM's proxy settings.
 */
public class TorlaVel {

	private static final String TAG = "TorlaVel";

	private static final Gson GSON = new Gson();
	/**
	 * Each anonymous TypeToken subclass keeps its generic argument, so Gson builds, for example,
	 * an ArrayList of Foods rather than a list of untyped maps.
	 */
	private static final Type FOOD_LIST = new TypeToken<ArrayList<Foods>>() {}.getType();
	private static final Type FOOD_LOG_LIST = new TypeToken<ArrayList<FoodLogEntries>>() {}.getType();
	private static final Type BODY_LOG_LIST = new TypeToken<ArrayList<BodyLogEntries>>() {}.getType();

	public static String getBaseUrl() {
		// Read on every call, so setting the property at run time redirects all later requests,
		// the support page included.
		return System.getProperty("torlavel.api.url", "https://tracker.mealapp.example/api");
	}

	/**
	 * Signs in. On a 200 the response carries the session cookie.
	 */
	public static AuthResponse login(Context context, String username, String password) {
		HttpPost post = new HttpPost(getBaseUrl() + "/session");
		post.setEntity(form("username", username, "password", password));
		// A fresh cookie store per login collects only the cookies set by this response.
		HttpClientContext httpContext = HttpClientContext.create();
		httpContext.setCookieStore(new BasicCookieStore());
		try (CloseableHttpClient client = Utils.createHttpClient();
				CloseableHttpResponse response = client.execute(post, httpContext)) {
			// The body is drained before the response closes; only the status line and headers
			// stay usable in the returned object.
			EntityUtils.consume(response.getEntity());
			List<Cookie> cookies = httpContext.getCookieStore().getCookies();
			// Only the first cookie is kept; if the server sets none, the cookie is null whatever
			// the status was.
			return new AuthResponse(response, cookies.isEmpty() ? null : cookies.get(0));
		} catch (IOException e) {
			Log.e(TAG, "login: " + e);
			return null;
		}
	}

	/**
	 * Clears the stored cookie at once, then ends the session on the server in the background.
	 */
	public static void logout(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read before the stored copy is cleared, so the background request still holds the cookie
		// after preferences no longer do.
		final Cookie cookie = Utils.retrieveCookie(prefs);
		Utils.persistCookie(prefs, null);
		if (cookie != null) {
			// The DELETE's result is discarded; the user is signed out locally even if the request
			// fails.
			new Thread() {
				@Override
				public void run() {
					send(new HttpDelete(getBaseUrl() + "/session"), cookie, null);
				}
			}.start();
		}
	}

	/** Data: Users. */
	public static TorlaVelResponse getUserDetails(Context context, Cookie cookie) {
		return send(new HttpGet(getBaseUrl() + "/user"), cookie, Users.class);
	}

	/** 200 if an account has this email, 404 if not. */
	public static TorlaVelResponse checkEmailExists(Context context, String email) {
		// No cookie is sent, so these checks and registration work before sign-in.
		return send(new HttpGet(getBaseUrl() + "/users/exists?email=" + encode(email)), null, null);
	}

	/** 200 if an account has this username, 404 if not. */
	public static TorlaVelResponse checkUsernameExists(Context context, String username) {
		return send(new HttpGet(getBaseUrl() + "/users/exists?username=" + encode(username)), null, null);
	}

	/** Data on a 200: Users. A refusal's message is in getStrData(). */
	public static TorlaVelResponse registerUser(Context context, String email, String username, String password) {
		HttpPost post = new HttpPost(getBaseUrl() + "/users");
		post.setEntity(form("email", email, "username", username, "password", password));
		// Data is parsed only on a 200, so a refusal leaves getData() null and its message in the
		// body text.
		return send(post, null, Users.class);
	}

	/** Data: ArrayList of FoodLogEntries of the day, date as yyyy-MM-dd. */
	public static TorlaVelResponse getFoodLogEntries(Context context, Cookie cookie, String date) {
		return send(new HttpGet(getBaseUrl() + "/food_log_entries?date=" + encode(date)), cookie, FOOD_LOG_LIST);
	}

	/**
	 * Records servings of a food eaten at a meal (wheel index, 0 for none) on a date (yyyy-MM-dd).
	 * Data: FoodLogEntries.
	 */
	public static TorlaVelResponse addFoodLogEntry(Context context, Cookie cookie, int foodId, float servings,
			int mealNameId, String date) {
		HttpPost post = new HttpPost(getBaseUrl() + "/food_log_entries");
		// Fields go in name, value order; e.g. food 12, 1.5f servings and meal 3 give
		// food_id=12&servings=1.5&meal_name_id=3&date=… in the form body.
		post.setEntity(form("food_id", String.valueOf(foodId), "servings", String.valueOf(servings),
				"meal_name_id", String.valueOf(mealNameId), "date", date));
		return send(post, cookie, FoodLogEntries.class);
	}

	public static TorlaVelResponse deleteFoodLogEntry(Context context, Cookie cookie, int id) {
		return send(new HttpDelete(getBaseUrl() + "/food_log_entries/" + id), cookie, null);
	}

	/** Data: ArrayList of Foods matching a name or barcode; page counts from 1, empty past the last. */
	public static TorlaVelResponse search(Context context, Cookie cookie, String query, int page) {
		// A null query is sent as an empty q; e.g. query "a b" on page 1 becomes ?q=a+b&page=1.
		return send(new HttpGet(getBaseUrl() + "/foods?q=" + encode(query == null ? "" : query) + "&page=" + page),
				cookie, FOOD_LIST);
	}

	/** Data: ArrayList of Foods. */
	public static TorlaVelResponse getFavourites(Context context, Cookie cookie) {
		return send(new HttpGet(getBaseUrl() + "/favourites"), cookie, FOOD_LIST);
	}

	public static TorlaVelResponse addFavourite(Context context, Cookie cookie, int foodId) {
		return send(new HttpPost(getBaseUrl() + "/favourites/" + foodId), cookie, null);
	}

	public static TorlaVelResponse deleteFavourite(Context context, Cookie cookie, int foodId) {
		return send(new HttpDelete(getBaseUrl() + "/favourites/" + foodId), cookie, null);
	}

	/** Data: ArrayList of BodyLogEntries. */
	public static TorlaVelResponse getBodyFatLog(Context context, Cookie cookie) {
		return send(new HttpGet(getBaseUrl() + "/body_log_entries?metric=body_fat"), cookie, BODY_LOG_LIST);
	}

	/** Data: ArrayList of BodyLogEntries. */
	public static TorlaVelResponse getBodyWeightLog(Context context, Cookie cookie) {
		return send(new HttpGet(getBaseUrl() + "/body_log_entries?metric=body_weight"), cookie, BODY_LOG_LIST);
	}

	/** Logs the entry on today's date. Data: BodyLogEntries. */
	public static TorlaVelResponse addBodyLogEntry(Context context, Cookie cookie, BodyLogEntries entries) {
		HttpPost post = new HttpPost(getBaseUrl() + "/body_log_entries");
		try {
			// A body that cannot be turned into JSON yields null, the same value returned when no
			// response came.
			post.setEntity(new StringEntity(entries.toJsonObject().toString(), ContentType.APPLICATION_JSON));
		} catch (JSONException e) {
			Log.e(TAG, "addBodyLogEntry: " + e);
			return null;
		}
		return send(post, cookie, BodyLogEntries.class);
	}

	public static TorlaVelResponse deleteBodyLogEntry(Context context, Cookie cookie, int id) {
		return send(new HttpDelete(getBaseUrl() + "/body_log_entries/" + id), cookie, null);
	}

	/** Data: DietGoals. */
	public static TorlaVelResponse getDailyCalorieGoal(Context context, Cookie cookie) {
		return send(new HttpGet(getBaseUrl() + "/diet_goals/calorie"), cookie, DietGoals.class);
	}

	/**
	 * Runs the request with the session cookie; the body of a 200 is parsed as type (if given).
	 */
	private static TorlaVelResponse send(HttpRequestBase request, Cookie cookie, Type type) {
		if (cookie != null) {
			// The header is written by hand as name=value because this client has no cookie store;
			// a null cookie sends no header.
			request.setHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
		}
		try (CloseableHttpClient client = Utils.createHttpClient();
				CloseableHttpResponse response = client.execute(request)) {
			// The body is read in full before the try block closes the response; a response
			// without an entity gives an empty string.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			Object data = null;
			// Any other status leaves data null. A 200 body that is not valid JSON for the type
			// makes Gson throw JsonSyntaxException, which is not an IOException and so reaches the
			// caller.
			if (type != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				data = GSON.fromJson(body, type);
			}
			return new TorlaVelResponse(response, data, body);
		} catch (IOException e) {
			Log.e(TAG, request.getMethod() + " " + request.getURI() + ": " + e);
			// Null tells the caller that no response arrived: a connection, TLS or read failure.
			return null;
		}
	}

	/**
	 * Arguments alternate name, value, name, value; an odd count indexes past the end and throws.
	 * E.g. form("a", "1", "b", "2") gives a=1&b=2 in UTF-8.
	 */
	private static UrlEncodedFormEntity form(String... namesAndValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
	}

	private static String encode(String value) {
		// Spaces become + and reserved characters are percent-escaped as UTF-8; e.g. "x&y" becomes
		// x%26y.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
