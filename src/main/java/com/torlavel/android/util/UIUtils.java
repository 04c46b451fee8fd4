/*
 * Starts each screen with the extras it needs. The food-logging path goes from product or
 * meal-time selection to quantity and then to date selection. Each step hands the same food JSON
 * forward and adds its own choice, so DateSelectionActivity ends up with the JSON, the meal index
 * and the servings. The extra keys are shared constants, which keeps the sending and reading sides
 * in step.
 */
package com.torlavel.android.util;

import android.app.Activity;
import android.content.Intent;

import com.torlavel.android.model.Food;
import com.torlavel.android.ui.DateSelectionActivity;
import com.torlavel.android.ui.FavouritesActivity;
import com.torlavel.android.ui.HealthProfileActivity;
import com.torlavel.android.ui.HomeActivity;
import com.torlavel.android.ui.LoginActivity;
import com.torlavel.android.ui.MealTimeSelectionActivity;
import com.torlavel.android.ui.NutritionActivity;
import com.torlavel.android.ui.ProductActivity;
import com.torlavel.android.ui.QuantitySelectionActivity;
import com.torlavel.android.ui.RegisterActivity;
import com.torlavel.android.ui.SettingsActivity;
import com.torlavel.android.ui.SupportActivity;

/**
 * Navigation between the screens, with the intent extras each screen reads.
 */
public class UIUtils {

	/**
	 * Keys that the target screens read back; DateSelectionActivity reads the first three, and
	 * INTENT_EXTRA_DATE carries epoch milliseconds as DateSelectionActivity puts it.
	 */
	public static final String INTENT_EXTRA_FOOD_JSON = "INTENT_EXTRA_FOOD_JSON";
	public static final String INTENT_EXTRA_MEALTIME = "INTENT_EXTRA_MEALTIME";
	public static final String INTENT_EXTRA_SERVINGS = "INTENT_EXTRA_SERVINGS";
	public static final String INTENT_EXTRA_DATE = "INTENT_EXTRA_DATE";

	/**
	 * Login, clearing any screens above an earlier login screen.
	 */
	public static void goLogin(Activity activity) {
		activity.startActivity(new Intent(activity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * A fresh home screen, clearing the screens above the home screen.
	 */
	public static void goHome(Activity activity) {
		// Without SINGLE_TOP, CLEAR_TOP finishes an existing standard-mode HomeActivity and
		// creates a new one, which is why this home screen is fresh.
		activity.startActivity(new Intent(activity, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Back to the home screen already at the bottom of the stack, clearing the screens above it.
	 */
	public static void goHomeTop(Activity activity) {
		activity.startActivity(new Intent(activity, HomeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	public static void goRegister(Activity activity) {
		activity.startActivity(new Intent(activity, RegisterActivity.class));
	}

	public static void goNutrition(Activity activity) {
		activity.startActivity(new Intent(activity, NutritionActivity.class));
	}

	public static void goHealthProfile(Activity activity) {
		activity.startActivity(new Intent(activity, HealthProfileActivity.class));
	}

	public static void goSettings(Activity activity) {
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}

	public static void goSupport(Activity activity) {
		activity.startActivity(new Intent(activity, SupportActivity.class));
	}

	public static void goFavourites(Activity activity) {
		activity.startActivity(new Intent(activity, FavouritesActivity.class));
	}

	public static void goProduct(Activity activity, Food food) {
		activity.startActivity(new Intent(activity, ProductActivity.class)
				.putExtra(INTENT_EXTRA_FOOD_JSON, json(food)));
	}

	public static void goMealTimeSelection(Activity activity, Food food) {
		activity.startActivity(new Intent(activity, MealTimeSelectionActivity.class)
				.putExtra(INTENT_EXTRA_FOOD_JSON, json(food)));
	}

	/**
	 * @param mealTimeId the meal wheel's index, 0 for no meal
	 */
	public static void goQuantitySelection(Activity activity, String json, int mealTimeId) {
		activity.startActivity(new Intent(activity, QuantitySelectionActivity.class)
				.putExtra(INTENT_EXTRA_FOOD_JSON, json)
				.putExtra(INTENT_EXTRA_MEALTIME, mealTimeId));
	}

	public static void goDateSelection(Activity activity, String json, int mealTimeId, float servings) {
		activity.startActivity(new Intent(activity, DateSelectionActivity.class)
				.putExtra(INTENT_EXTRA_FOOD_JSON, json)
				.putExtra(INTENT_EXTRA_MEALTIME, mealTimeId)
				.putExtra(INTENT_EXTRA_SERVINGS, servings));
	}

	/**
	 * The food's own JSON if it came with one, otherwise its serialised form.
	 */
	private static String json(Food food) {
		// Reusing the stored text keeps every field as the server sent it. Serialising covers
		// foods built locally, such as one from Utils.foodFromFoodLogEntry, whose JSON then holds
		// only the id, name and picture, with the numbers at 0.
		return food.getJson() != null ? food.getJson() : Utils.foodPojoToJson(food);
	}
}
