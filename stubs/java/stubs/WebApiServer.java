// Stands in for the tracker's web API (https://tracker.mealapp.example/api), which can't be had:
// an HTTP server on loopback that keeps users, sessions, a food catalogue (read from the class path
// resource /stubs/foods.json, copied from stubs/resources), food log entries, favourites, body log
// entries and calorie goals in memory, and computes every answer from that state.
// Start it in a test with WebApiServer.start(0) and point the app at it with
// System.setProperty("torlavel.api.url", server.baseUrl()); or from the command line
// (class path: target/classes plus gson) with: java stubs.WebApiServer 8080
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Routes, under /api (form bodies are application/x-www-form-urlencoded):
 * <pre>
 * POST   /session              username, password: 200 {"user":..} + session cookie, 401
 * DELETE /session              ends the session
 * GET    /users/exists         ?email= or ?username=: 200 if taken, 404 if free
 * POST   /users                email, username, password: 200 {"user":..}, 422 {"error":..}
 * GET    /user                 {"user":{"username","email","pro","pro_plan_name"}}
 * GET    /foods                ?q=name words or barcode &amp;page=1..: [{"food":..}], PAGE_SIZE a page
 * GET    /favourites           [{"food":..}]; POST, DELETE /favourites/{food id}
 * GET    /food_log_entries     ?date=yyyy-MM-dd: [{"food_log_entry":..}]
 * POST   /food_log_entries     food_id, servings, meal_name_id, date: {"food_log_entry":..}
 * DELETE /food_log_entries/{id}
 * GET    /body_log_entries     ?metric=body_weight|body_fat: [{"body_log_entry":..}]
 * POST   /body_log_entries     JSON {"body_log_entry":{"body_metric_identifier","unit","value"[,"logged_on"]}}
 * DELETE /body_log_entries/{id}
 * GET    /diet_goals/calorie   {"diet_goal":{"value":kcal}}
 * GET    /images/{name}.png    a placeholder picture;  GET /support  the support page
 * </pre>
 * All but session, users, images and support answer 401 without a valid session cookie.
 */
public class WebApiServer {

	public static final int PAGE_SIZE = 10;
	public static final int DEFAULT_CALORIE_GOAL = 2000;
	private static final String COOKIE = "torlavel_session";

	private final HttpServer mServer;
	private final JsonArray mFoods;
	private final byte[] mPicture;
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, Account> mSessions = new HashMap<String, Account>();
	private int mNextId = 1;

	private static class Account {
		String username, email, password;
		int calorieGoal = DEFAULT_CALORIE_GOAL;
		Set<Integer> favourites = new LinkedHashSet<Integer>();
		List<JsonObject> foodLog = new ArrayList<JsonObject>();
		List<JsonObject> bodyLog = new ArrayList<JsonObject>();
	}

	private WebApiServer(int port) throws IOException {
		try (InputStream foods = WebApiServer.class.getResourceAsStream("/stubs/foods.json");
				InputStream picture = WebApiServer.class.getResourceAsStream("/stubs/placeholder.png")) {
			mFoods = JsonParser.parseReader(new InputStreamReader(foods, StandardCharsets.UTF_8)).getAsJsonArray();
			mPicture = picture.readAllBytes();
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/api", this::handle);
		mServer.start();
	}

	/**
	 * @param port the port to listen on, 0 for any free one
	 */
	public static WebApiServer start(int port) throws IOException {
		return new WebApiServer(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		WebApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.baseUrl());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath().substring("/api".length());
			Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

			if (method.equals("GET") && path.equals("/support")) {
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>TorlaVel support</title></head><body>"
						+ "<h1>TorlaVel support</h1><p>Questions about your food log, favourites or health profile? "
						+ "Write to support@mealapp.example and we will answer within two working days.</p>"
						+ "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET") && path.startsWith("/images/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", mPicture);
			} else if (method.equals("POST") && path.equals("/session")) {
				Map<String, String> form = decode(body);
				Account account = mAccounts.get(form.get("username"));
				if (account == null || !account.password.equals(form.get("password"))) {
					json(ex, 401, error("Invalid username or password"));
					return;
				}
				String token = UUID.randomUUID().toString();
				mSessions.put(token, account);
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
				json(ex, 200, user(account));
			} else if (method.equals("GET") && path.equals("/users/exists")) {
				boolean taken = false;
				for (Account a : mAccounts.values()) {
					taken |= a.email.equalsIgnoreCase(String.valueOf(query.get("email")))
							|| a.username.equals(query.get("username"));
				}
				json(ex, taken ? 200 : 404, new JsonObject());
			} else if (method.equals("POST") && path.equals("/users")) {
				register(ex, decode(body));
			} else {
				Account account = mSessions.get(sessionToken(ex));
				if (account == null) {
					json(ex, 401, error("Not signed in"));
				} else {
					handleSignedIn(ex, method, path, query, body, account);
				}
			}
		} catch (RuntimeException e) {
			json(ex, 400, error("Bad request: " + e));
		} finally {
			ex.close();
		}
	}

	private void register(HttpExchange ex, Map<String, String> form) throws IOException {
		String email = form.get("email"), username = form.get("username"), password = form.get("password");
		if (isBlank(email) || isBlank(username) || isBlank(password)) {
			json(ex, 422, error("Email, username and password are required"));
			return;
		}
		for (Account a : mAccounts.values()) {
			if (a.username.equals(username)) {
				json(ex, 422, error("Username " + username + " has already been taken"));
				return;
			}
			if (a.email.equalsIgnoreCase(email)) {
				json(ex, 422, error("Email " + email + " has already been taken"));
				return;
			}
		}
		Account account = new Account();
		account.email = email;
		account.username = username;
		account.password = password;
		mAccounts.put(username, account);
		json(ex, 200, user(account));
	}

	private void handleSignedIn(HttpExchange ex, String method, String path, Map<String, String> query,
			String body, Account account) throws IOException {
		String route = method + " " + path;
		if (route.equals("DELETE /session")) {
			mSessions.remove(sessionToken(ex));
			json(ex, 200, new JsonObject());
		} else if (route.equals("GET /user")) {
			json(ex, 200, user(account));
		} else if (route.equals("GET /diet_goals/calorie")) {
			JsonObject goal = new JsonObject();
			goal.addProperty("value", account.calorieGoal);
			json(ex, 200, wrap("diet_goal", goal));
		} else if (route.equals("GET /foods")) {
			List<JsonObject> found = search(query.getOrDefault("q", "").trim());
			int page = Integer.parseInt(query.getOrDefault("page", "1"));
			JsonArray result = new JsonArray();
			for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < Math.min(found.size(), page * PAGE_SIZE); i++) {
				result.add(wrap("food", food(found.get(i))));
			}
			json(ex, 200, result);
		} else if (route.equals("GET /favourites")) {
			JsonArray result = new JsonArray();
			for (int id : account.favourites) {
				result.add(wrap("food", food(findFood(id))));
			}
			json(ex, 200, result);
		} else if (route.startsWith("POST /favourites/")) {
			int id = idAfter(path, "/favourites/");
			if (findFood(id) == null) {
				json(ex, 404, error("No such food"));
			} else {
				account.favourites.add(id);
				json(ex, 200, new JsonObject());
			}
		} else if (route.startsWith("DELETE /favourites/")) {
			boolean removed = account.favourites.remove(idAfter(path, "/favourites/"));
			json(ex, removed ? 200 : 404, removed ? new JsonObject() : error("Not a favourite"));
		} else if (route.equals("GET /food_log_entries")) {
			String date = LocalDate.parse(query.get("date")).toString();
			JsonArray result = new JsonArray();
			for (JsonObject entry : account.foodLog) {
				if (entry.get("logged_on").getAsString().equals(date)) {
					result.add(wrap("food_log_entry", entry));
				}
			}
			json(ex, 200, result);
		} else if (route.equals("POST /food_log_entries")) {
			addFoodLogEntry(ex, decode(body), account);
		} else if (route.equals("GET /body_log_entries")) {
			JsonArray result = new JsonArray();
			for (JsonObject entry : account.bodyLog) {
				if (entry.get("body_metric_identifier").getAsString().equals(query.get("metric"))) {
					result.add(wrap("body_log_entry", entry));
				}
			}
			json(ex, 200, result);
		} else if (route.equals("POST /body_log_entries")) {
			addBodyLogEntry(ex, JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("body_log_entry"), account);
		} else if (route.startsWith("DELETE /food_log_entries/")) {
			delete(ex, account.foodLog, idAfter(path, "/food_log_entries/"));
		} else if (route.startsWith("DELETE /body_log_entries/")) {
			delete(ex, account.bodyLog, idAfter(path, "/body_log_entries/"));
		} else {
			json(ex, 404, error("No route " + route));
		}
	}

	/**
	 * Eaten amounts are the food's per-serving values times the servings.
	 */
	private void addFoodLogEntry(HttpExchange ex, Map<String, String> form, Account account) throws IOException {
		JsonObject food = findFood(Integer.parseInt(form.get("food_id")));
		double servings = Double.parseDouble(form.get("servings"));
		int meal = Integer.parseInt(form.getOrDefault("meal_name_id", "0"));
		if (food == null) {
			json(ex, 404, error("No such food"));
			return;
		}
		if (servings <= 0 || meal < 0 || meal > 6) {
			json(ex, 422, error("Servings must be over 0 and the meal 0 to 6"));
			return;
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("id", mNextId++);
		entry.addProperty("food_id", food.get("id").getAsInt());
		entry.addProperty("food_name", food.get("name").getAsString());
		entry.addProperty("food_picture_url", pictureUrl(food));
		entry.addProperty("meal_name_id", meal);
		entry.addProperty("servings_eaten", servings);
		entry.addProperty("logged_on", LocalDate.parse(form.get("date")).toString());
		entry.addProperty("calories_eaten", food.get("calories").getAsDouble() * servings);
		entry.addProperty("total_fat_eaten", food.get("total_fat").getAsDouble() * servings);
		entry.addProperty("total_carbs_eaten", food.get("total_carbs").getAsDouble() * servings);
		entry.addProperty("protein_eaten", food.get("protein").getAsDouble() * servings);
		account.foodLog.add(entry);
		json(ex, 200, wrap("food_log_entry", entry));
	}

	/**
	 * The entry is logged on the posted logged_on date (yyyy-MM-dd), or on today's.
	 */
	private void addBodyLogEntry(HttpExchange ex, JsonObject posted, Account account) throws IOException {
		String metric = posted.get("body_metric_identifier").getAsString();
		double value = posted.get("value").getAsDouble();
		if (!(metric.equals("body_weight") || metric.equals("body_fat")) || value <= 0) {
			json(ex, 422, error("Metric must be body_weight or body_fat, the value over 0"));
			return;
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("id", mNextId++);
		entry.addProperty("body_metric_identifier", metric);
		entry.addProperty("unit", posted.has("unit") ? posted.get("unit").getAsString() : "");
		entry.addProperty("value", value);
		entry.addProperty("logged_on", posted.has("logged_on")
				? LocalDate.parse(posted.get("logged_on").getAsString()).toString() : LocalDate.now().toString());
		entry.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
		account.bodyLog.add(entry);
		json(ex, 200, wrap("body_log_entry", entry));
	}

	private void delete(HttpExchange ex, List<JsonObject> entries, int id) throws IOException {
		for (Iterator<JsonObject> it = entries.iterator(); it.hasNext();) {
			if (it.next().get("id").getAsInt() == id) {
				it.remove();
				json(ex, 200, new JsonObject());
				return;
			}
		}
		json(ex, 404, error("No such entry"));
	}

	/**
	 * A query of digits is a barcode (leading zeros ignored, so a UPC-A finds its EAN-13 form);
	 * otherwise every word of it must be in the food's name, case ignored. A blank query finds none.
	 */
	private List<JsonObject> search(String q) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		if (q.isEmpty()) {
			return found;
		}
		for (JsonElement element : mFoods) {
			JsonObject food = element.getAsJsonObject();
			boolean match;
			if (q.matches("\\d+")) {
				match = food.get("barcode").getAsString().replaceFirst("^0+", "").equals(q.replaceFirst("^0+", ""));
			} else {
				match = true;
				for (String word : q.toLowerCase().split("\\s+")) {
					match &= food.get("name").getAsString().toLowerCase().contains(word);
				}
			}
			if (match) {
				found.add(food);
			}
		}
		return found;
	}

	private JsonObject findFood(int id) {
		for (JsonElement element : mFoods) {
			if (element.getAsJsonObject().get("id").getAsInt() == id) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * A catalogue food as the API sends it: the data file's picture path made a URL of this server.
	 */
	private JsonObject food(JsonObject food) {
		JsonObject copy = food.deepCopy();
		copy.remove("picture");
		copy.addProperty("food_picture_url", pictureUrl(food));
		return copy;
	}

	private String pictureUrl(JsonObject food) {
		return baseUrl() + "/" + food.get("picture").getAsString();
	}

	private static JsonObject user(Account account) {
		JsonObject user = new JsonObject();
		user.addProperty("username", account.username);
		user.addProperty("email", account.email);
		user.addProperty("pro", false);
		user.addProperty("pro_plan_name", "Free");
		return wrap("user", user);
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject wrapper = new JsonObject();
		wrapper.add(key, value);
		return wrapper;
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error;
	}

	private static int idAfter(String path, String prefix) {
		return Integer.parseInt(path.substring(prefix.length()));
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String sessionToken(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String pair : header.split(";")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(COOKIE)) {
					return nameValue[1];
				}
			}
		}
		return null;
	}

	/**
	 * Name-value pairs of a query string or form body.
	 */
	private static Map<String, String> decode(String encoded) {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
