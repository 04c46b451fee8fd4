/*
 * Exercises the nutrition day log under Robolectric. Entries added through the API client appear
 * under meal headers with summed nutrients and calories against the goal, and the log steps
 * between days. A food is logged through the meal, quantity and date wheels, and a middle
 * section's only entry is deleted. The sectioned adapter's order and totals are checked directly,
 * the quantity wheels never settle on zero, and offline or expired sessions either toast or send
 * the user home. Each test signs in a fresh user, so its log starts empty. Screens are chained by
 * taking each started intent and building that activity with next, and loads are awaited by
 * pumping the main looper.
 */
package com.torlavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.listview.LazySectionedFoodLogAdapter;
import com.torlavel.android.model.DietGoal;
import com.torlavel.android.model.Food;
import com.torlavel.android.model.FoodLogEntries;
import com.torlavel.android.model.FoodLogEntry;
import com.torlavel.android.model.Foods;
import com.torlavel.android.service.SyncService;
import com.torlavel.android.ui.DateSelectionActivity;
import com.torlavel.android.ui.HomeActivity;
import com.torlavel.android.ui.MealTimeSelectionActivity;
import com.torlavel.android.ui.NutritionActivity;
import com.torlavel.android.ui.ProductActivity;
import com.torlavel.android.ui.QuantitySelectionActivity;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.WebApiServer;

/**
 * The day's food log, logging a food through meal, quantity and date, and deleting an entry.
 */
public class FoodLogTest extends AppTestCase {

	/**
	 * The action the log screen refreshes on. Tests send it directly, and one registers its own
	 * receiver for it first.
	 */
	private static final String REFRESH = "com.torlavel.android.app.intent.action.NUTRITION_REFRESH";
	/**
	 * At most one decimal and no trailing zero: 21.5 gives "21.5", and 3.0 and 3.04 both give "3".
	 */
	private static final DecimalFormat DF = new DecimalFormat("#.#");

	@Test
	public void dayLogShowsMealsInOrderWithTotalsAndStepsBetweenDays() {
		Cookie cookie = signIn();
		Robolectric.buildIntentService(SyncService.class, new Intent()).create().handleIntent();
		// Arguments are food id, servings, meal and day offset: food 1, one serving, meal 3
		// (Lunch), today. Lunch is added before breakfast (food 2, two servings, meal 1), so the
		// list order checks sorting by meal rather than by insertion.
		FoodLogEntry lunch = add(cookie, 1, 1, 3, 0);
		FoodLogEntry breakfast = add(cookie, 2, 2, 1, 0);
		NutritionActivity a = Robolectric.setupActivity(NutritionActivity.class);
		// Two headers and two rows.
		await(() -> a.mListView.getAdapter().getCount() == 4);
		assertEquals("Breakfast", row(a, 0));
		assertEquals(breakfast.getFoodName(), row(a, 1));
		assertEquals("Lunch", row(a, 2));
		assertEquals(lunch.getFoodName(), row(a, 3));
		// Totals come from the entries the server returned, so the check doesn't depend on the
		// foods' own values.
		String fat = DF.format(lunch.getTotalFatEaten() + breakfast.getTotalFatEaten()) + " g";
		assertEquals(fat, text(a, R.id.nutrition_fat_summary_value_tv));
		assertEquals(DF.format(lunch.getTotalCarbsEaten() + breakfast.getTotalCarbsEaten()) + " g",
				text(a, R.id.nutrition_carbs_summary_value_tv));
		assertEquals(DF.format(lunch.getProteinEaten() + breakfast.getProteinEaten()) + " g",
				text(a, R.id.nutrition_protein_summary_value_tv));
		String cals = Math.round(lunch.getCaloriesEaten() + breakfast.getCaloriesEaten()) + " / ";
		assertEquals(cals + WebApiServer.DEFAULT_CALORIE_GOAL, text(a, R.id.nutrition_calories_goal_tv));

		// Yesterday has no entries: the list empties, the date shows the day before, the
		// empty-meals view appears and calories read 0.
		a.findViewById(R.id.nutrition_prev_day).performClick();
		await(() -> a.mListView.getAdapter().getCount() == 0);
		assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(date(-1)), text(a, R.id.nutrition_date_tv));
		assertEquals(View.VISIBLE, a.findViewById(R.id.meals_empty_ll).getVisibility());
		assertEquals("0 / " + WebApiServer.DEFAULT_CALORIE_GOAL, text(a, R.id.nutrition_calories_goal_tv));
		// Stepping forward brings back today's four positions and the same fat total.
		a.findViewById(R.id.nutrition_next_day).performClick();
		await(() -> a.mListView.getAdapter().getCount() == 4);
		assertEquals(fat, text(a, R.id.nutrition_fat_summary_value_tv));

		// Only the stored goal changes here. The goal text is expected to change once the refresh
		// broadcast is handled.
		Utils.persistCalorieDietGoal(prefs(), new Gson().fromJson("{\"value\":2500}", DietGoal.class));
		a.sendBroadcast(new Intent(REFRESH));
		await(() -> text(a, R.id.nutrition_calories_goal_tv).equals(cals + 2500));
	}

	/** Search result -> I ate this -> Lunch -> 2 1/2 -> yesterday -> yesterday's log. */
	@Test
	public void foodLoggedThroughMealQuantityAndDateShowsOnThatDay() {
		Cookie cookie = signIn();
		@SuppressWarnings("unchecked")
		Food food = ((ArrayList<Foods>) TorlaVel.search(ctx(), cookie, "milk", 1).getData()).get(0).getFood();
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class,
				new Intent().putExtra(UIUtils.INTENT_EXTRA_FOOD_JSON, Utils.foodPojoToJson(food))).setup().get();
		product.findViewById(R.id.product_i_ate_this_btn).performClick();

		MealTimeSelectionActivity meal = next(product);
		WheelView wheel = (WheelView) meal.findViewById(R.id.activity_meal_wheel);
		int h = wheel.getChildAt(0).getHeight();
		// One wheel item's height. If layout left the child at height 0, 40 dp converted with the
		// display density is used instead.
		float step = h > 0 ? h : 40 * wheel.getResources().getDisplayMetrics().density;
		touch(wheel, MotionEvent.ACTION_DOWN, 400);
		// The extra half item keeps the drag between the third and fourth positions. The meal
		// extra checked below (3) shows where the wheel settled.
		touch(wheel, MotionEvent.ACTION_MOVE, 400 - 3.5f * step); // up by three items: Lunch
		touch(wheel, MotionEvent.ACTION_UP, 400 - 3.5f * step);
		meal.findViewById(R.id.footer_next_btn).performClick();

		QuantitySelectionActivity quantity = next(meal);
		assertEquals(3, quantity.getIntent().getIntExtra(UIUtils.INTENT_EXTRA_MEALTIME, -1));
		((WheelView) quantity.findViewById(R.id.quantity_decimal_wheel)).setCurrentItem(2);
		((WheelView) quantity.findViewById(R.id.quantity_fraction_wheel)).setCurrentItem(4);
		// A whole-number item n means n servings and a fraction item n means n/8, so items 2 and 4
		// give 2 + 4/8 = 2.5 servings.
		quantity.findViewById(R.id.footer_next_btn).performClick();

		DateSelectionActivity dates = next(quantity);
		assertEquals(2.5f, dates.getIntent().getFloatExtra(UIUtils.INTENT_EXTRA_SERVINGS, 0), 0);
		Calendar now = Calendar.getInstance(), y = Calendar.getInstance();
		// The day index is day-of-month minus 1 and the month index is Calendar's 0-based month.
		// Year index 4 is the current year, so it becomes 3 when yesterday falls in last year; on
		// 1 March, for example, the indices are 27 or 28, 1 and 4.
		y.add(Calendar.DATE, -1);
		((WheelView) dates.findViewById(R.id.day)).setCurrentItem(y.get(Calendar.DAY_OF_MONTH) - 1);
		((WheelView) dates.findViewById(R.id.month)).setCurrentItem(y.get(Calendar.MONTH));
		((WheelView) dates.findViewById(R.id.year)).setCurrentItem(4 - now.get(Calendar.YEAR) + y.get(Calendar.YEAR));
		dates.findViewById(R.id.footer_next_btn).performClick();

		NutritionActivity log = next(dates);
		// The log opens on the chosen day. Its date extra is in milliseconds and is compared as a
		// yyyy-MM-dd day.
		assertEquals(day(-1), day(new Date(log.getIntent().getLongExtra(UIUtils.INTENT_EXTRA_DATE, 0))));
		await(() -> log.mListView.getAdapter().getCount() == 2);
		assertEquals("Lunch", row(log, 0));
		assertEquals(food.getName(), row(log, 1));
		// Eaten calories are 2.5 times the food's calories, rounded: a 64-calorie food gives "160
		// / ".
		assertTrue(text(log, R.id.nutrition_calories_goal_tv).startsWith(Math.round(2.5f * food.getCalories()) + " / "));
	}

	/** A middle section's only entry deleted from its quick actions, the list laid out before the refresh broadcast. */
	@Test
	public void deletingMiddleSectionsOnlyEntryKeepsListWhole() {
		Cookie cookie = signIn();
		FoodLogEntry breakfast = add(cookie, 1, 1, 1, 0);
		FoodLogEntry lunch = add(cookie, 2, 1, 3, 0);
		// Meals 1, 3 and 5 with one entry each give three headers plus three rows, six positions
		// in all.
		FoodLogEntry dinner = add(cookie, 3, 1, 5, 0);
		// A one-element array lets the anonymous receiver reach the activity, which is only
		// assigned after registration.
		NutritionActivity[] shown = new NutritionActivity[1];
		ctx().registerReceiver(new BroadcastReceiver() { // before the screen's own: a layout of the list first
			@Override
			public void onReceive(Context context, Intent intent) {
				// Forces a measure and layout at the list's current size, exactly, so the list
				// rebuilds its visible children from the adapter when the refresh arrives and
				// before the screen handles it.
				ListView list = shown[0].mListView;
				list.forceLayout();
				list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
				list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			}
		}, new IntentFilter(REFRESH));
		NutritionActivity a = shown[0] = Robolectric.setupActivity(NutritionActivity.class);
		ListView list = a.mListView;
		await(() -> list.getAdapter().getCount() == 6);
		// Positions are Breakfast, its entry, Lunch, the lunch entry, so position 3 is the lunch
		// entry.
		list.setSelection(3); // scrolled to the lunch row
		// Running 100 ms of main-looper time lets the selection take effect, making child 0 the
		// lunch row that quickAction taps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		quickAction(list.getChildAt(0), "Delete");
		// The goal part reads 0 in this test, which runs no SyncService.
		String cals = Math.round(breakfast.getCaloriesEaten() + dinner.getCaloriesEaten()) + " / 0";
		await(() -> text(a, R.id.nutrition_calories_goal_tv).equals(cals));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The Lunch header stays in place with nothing under it, leaving five positions.
		String[] rows = { "Breakfast", breakfast.getFoodName(), "Lunch", "Dinner", dinner.getFoodName() };
		assertEquals(rows.length, list.getAdapter().getCount());
		// Each visible child is matched to its adapter position, so a stale row left from before
		// the delete fails here.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(rows[list.getFirstVisiblePosition() + i], label(list.getChildAt(i)));
		}
		assertEquals(DF.format(breakfast.getTotalFatEaten() + dinner.getTotalFatEaten()) + " g", text(a, R.id.nutrition_fat_summary_value_tv));
		// The server keeps only the breakfast and dinner entries as well.
		List<FoodLogEntries> left = entries(cookie, 0);
		assertEquals(2, left.size());
		assertTrue(left.stream().noneMatch(e -> e.getFoodLogEntry().getId() == lunch.getId()));
	}

	@Test
	public void sectionsFollowMealOrderWithHeadersAndTotalsOverAll() {
		// Meal ids for entries 0–7. Ids 1–6 show as Breakfast through Evening Snack, 0 is shown
		// last as Uncategorized, and id 3 appears twice.
		int[] meals = { 6, 0, 3, 1, 5, 3, 2, 4 };
		StringBuilder json = new StringBuilder("[");
		// Entry i has calories 100·(i+1), fat i+0.5, carbs 2i and protein 1. This gives totals of
		// 3600 calories, 28+4 = 32 g fat, 56 g carbs and 8 g protein.
		for (int i = 0; i < meals.length; i++) {
			json.append(i > 0 ? "," : "").append("{\"food_log_entry\":{\"id\":").append(i).append(",\"food_id\":").append(i)
					.append(",\"food_name\":\"f").append(i).append("\",\"meal_name_id\":").append(meals[i])
					.append(",\"servings_eaten\":1,\"calories_eaten\":").append(100 * (i + 1))
					.append(",\"total_fat_eaten\":").append(i + 0.5).append(",\"total_carbs_eaten\":").append(2 * i)
					.append(",\"protein_eaten\":1}}");
		}
		ArrayList<FoodLogEntries> entries = new Gson().fromJson(json.append("]").toString(),
				new TypeToken<ArrayList<FoodLogEntries>>() {}.getType());
		LazySectionedFoodLogAdapter adapter = new LazySectionedFoodLogAdapter(
				Robolectric.buildActivity(Activity.class).get(), null);
		adapter.addResults(entries);

		String[] names = { "Breakfast", "Morning Snack", "Lunch", "Afternoon Snack", "Dinner", "Evening Snack", "Uncategorized" };
		// There are 7 headers and 8 rows, 15 positions. Lunch at 4 holds f2 then f5 (both meal 3)
		// in input order, and Uncategorized at 13 holds f1 (meal 0).
		int[] headers = { 0, 2, 4, 7, 9, 11, 13 };
		assertEquals(15, adapter.getCount());
		// h steps through the expected headers. A header position must report the section type, be
		// disabled and return its name as its item, while every other position is enabled.
		for (int pos = 0, h = 0; pos < adapter.getCount(); pos++) {
			boolean header = h < headers.length && headers[h] == pos;
			assertEquals(header, adapter.getItemViewType(pos) == LazySectionedFoodLogAdapter.TYPE_SECTION_HEADER);
			assertEquals(!header, adapter.isEnabled(pos));
			if (header) {
				assertEquals(names[h++], adapter.getItem(pos));
			}
		}
		assertEquals("f2", ((FoodLogEntry) adapter.getItem(5)).getFoodName());
		assertEquals("f5", ((FoodLogEntry) adapter.getItem(6)).getFoodName());
		assertEquals("f1", ((FoodLogEntry) adapter.getItem(14)).getFoodName());
		assertEquals(3600, adapter.getTotalCals(), 0.01);
		assertEquals(32, adapter.getTotalFat(), 0.01);
		assertEquals(56, adapter.getTotalCarbs(), 0.01);
		assertEquals(8, adapter.getTotalProtein(), 0.01);

		// a second batch for a meal already shown keeps its one header
		adapter.addResults(new ArrayList<>(entries.subList(0, 1)));
		assertEquals(adapter.sections.size(), adapter.headers.getCount());
	}

	@Test
	public void quantityIsNeverZeroFromEitherWheel() {
		// A minimal food JSON holding only an id is enough for the quantity screen.
		QuantitySelectionActivity q = Robolectric.buildActivity(QuantitySelectionActivity.class,
				new Intent().putExtra(UIUtils.INTENT_EXTRA_FOOD_JSON, "{\"id\":1}")).setup().get();
		WheelView whole = (WheelView) q.findViewById(R.id.quantity_decimal_wheel);
		WheelView fraction = (WheelView) q.findViewById(R.id.quantity_fraction_wheel);
		// Whole 0 with fraction 0 would mean zero servings, so the fraction wheel is expected to
		// move to 1, one eighth.
		whole.setCurrentItem(0);
		assertEquals(1, fraction.getCurrentItem());
		fraction.setCurrentItem(4);
		// Moving the fraction back to 0 while whole is 0 snaps it to 1 again and leaves whole at
		// 0.
		fraction.setCurrentItem(0);
		assertEquals(1, fraction.getCurrentItem());
		assertEquals(0, whole.getCurrentItem());
		q.findViewById(R.id.footer_next_btn).performClick();
		// 0 + 1/8 = 0.125 servings is passed on to the next screen.
		assertEquals(0.125f, shadowOf(q).getNextStartedActivity().getFloatExtra(UIUtils.INTENT_EXTRA_SERVINGS, 0), 0);
	}

	@Test
	public void offlineAndExpiredSessionOnLogAndDateSelection() {
		signIn();
		// Offline, both opening the log and submitting a date toast, and the date screen starts
		// nothing.
		NetworkInfo online = network(null);
		Robolectric.setupActivity(NutritionActivity.class);
		expectToast(R.string.network_unavailable);
		DateSelectionActivity d = dateSelection();
		d.findViewById(R.id.footer_next_btn).performClick();
		expectToast(R.string.network_unavailable);
		assertNull(shadowOf(d).getNextStartedActivity());
		network(online);

		// A session value the server won't accept. It is stored again before the date screen
		// because the log's expiry handling clears it.
		Utils.persistCookie(prefs(), new BasicClientCookie("torlavel_session", "made-up"));
		expectHome(Robolectric.setupActivity(NutritionActivity.class));
		Utils.persistCookie(prefs(), new BasicClientCookie("torlavel_session", "made-up"));
		d = dateSelection();
		d.findViewById(R.id.footer_next_btn).performClick();
		expectHome(d);
	}

	private static android.app.Application ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Now shifted by whole days, for example -1 for this time yesterday.
	 */
	private static Date date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	/**
	 * The yyyy-MM-dd form that the API client is given for a day.
	 */
	private static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static String day(int days) {
		return day(date(days));
	}

	/**
	 * Logs servings of a food at a meal on the day offset from today, and returns the entry the
	 * server created.
	 */
	private static FoodLogEntry add(Cookie cookie, int foodId, float servings, int meal, int days) {
		return ((FoodLogEntries) TorlaVel.addFoodLogEntry(ctx(), cookie, foodId, servings, meal, day(days)).getData())
				.getFoodLogEntry();
	}

	@SuppressWarnings("unchecked")
	private static List<FoodLogEntries> entries(Cookie cookie, int days) {
		return (List<FoodLogEntries>) TorlaVel.getFoodLogEntries(ctx(), cookie, day(days)).getData();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A header's text, or a row's food name, as the list shows it. */
	private static String row(NutritionActivity a, int position) {
		ListView list = a.mListView;
		// The adapter builds a fresh view for the position, so rows that are off screen can be
		// read too.
		return label(list.getAdapter().getView(position, null, list));
	}

	private static String label(View v) {
		// Headers are bare TextViews, while entry rows hold the food name in search_result_title.
		return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.search_result_title))).getText().toString();
	}

	private static void touch(View v, int action, float y) {
		// A touch at x 10 and the given y, with times 0, recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from) {
		Intent intent = awaitStarted(from);
		try {
			// The class comes from the started intent's component. Building with that intent
			// passes its extras, as the real start would.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static DateSelectionActivity dateSelection() {
		// A date screen for food 1, meal 3 and one serving, the extras the quantity screen hands
		// over.
		return Robolectric.buildActivity(DateSelectionActivity.class, new Intent()
				.putExtra(UIUtils.INTENT_EXTRA_FOOD_JSON, "{\"id\":1}").putExtra(UIUtils.INTENT_EXTRA_MEALTIME, 3)
				.putExtra(UIUtils.INTENT_EXTRA_SERVINGS, 1f)).setup().get();
	}

	private static void expectToast(int text) {
		await(() -> ctx().getString(text).equals(ShadowToast.getTextOfLatestToast()));
		// Reset so a later expectToast can't match this same toast again.
		ShadowToast.reset();
	}

	/** A 401: the stored cookie cleared, the expiry toast, home started. */
	private static void expectHome(Activity a) {
		Intent home = awaitStarted(a);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		expectToast(R.string.login_auth_expired);
		assertNull(Utils.retrieveCookie(prefs()));
	}
}
