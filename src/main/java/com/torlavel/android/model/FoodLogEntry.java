/*
 * Gson fills each entry of a day's food log from the API. The eaten amounts arrive ready-made in
 * the JSON, and nothing here multiplies them, so screens can show them without looking up the
 * Food.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One food eaten on a day. The eaten amounts are the food's per-serving values times the servings.
 * meal_name_id 1 to 6 are Breakfast, Morning Snack, Lunch, Afternoon Snack, Dinner and Evening
 * Snack; any other id is uncategorised.
 */
public class FoodLogEntry {

	private int id;
	/**
	 * foodId, foodName and foodPictureUrl are exactly what Utils.foodFromFoodLogEntry copies into
	 * a partial Food.
	 */
	@SerializedName("food_id")
	private int foodId;
	@SerializedName("food_name")
	private String foodName;
	@SerializedName("food_picture_url")
	private String foodPictureUrl;
	/**
	 * Holds the same number as the mealTimeId carried through UIUtils and sent by
	 * TorlaVel.addFoodLogEntry; e.g. 3 is Lunch and 0 is uncategorised.
	 */
	@SerializedName("meal_name_id")
	private int mealNameId;
	@SerializedName("servings_eaten")
	private float servingsEaten;
	@SerializedName("calories_eaten")
	private float caloriesEaten;
	@SerializedName("total_fat_eaten")
	private float totalFatEaten;
	@SerializedName("total_carbs_eaten")
	private float totalCarbsEaten;
	@SerializedName("protein_eaten")
	private float proteinEaten;

	public int getId() {
		return id;
	}
	public int getFoodId() {
		return foodId;
	}
	public String getFoodName() {
		return foodName;
	}
	public String getFoodPictureUrl() {
		return foodPictureUrl;
	}
	public int getMealNameId() {
		return mealNameId;
	}
	public float getServingsEaten() {
		return servingsEaten;
	}
	public float getCaloriesEaten() {
		return caloriesEaten;
	}
	public float getTotalFatEaten() {
		return totalFatEaten;
	}
	public float getTotalCarbsEaten() {
		return totalCarbsEaten;
	}
	public float getProteinEaten() {
		return proteinEaten;
	}
}
