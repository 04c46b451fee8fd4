/*
 * Wraps one food log entry under "food_log_entry" so Gson can read each array element;
 * LazySectionedFoodLogAdapter reads the meal name id through getFoodLogEntry to pick a section.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

public class FoodLogEntries {

	@SerializedName("food_log_entry")
	private FoodLogEntry foodLogEntry;

	public FoodLogEntry getFoodLogEntry() {
		return foodLogEntry;
	}

	public void setFoodLogEntry(FoodLogEntry foodLogEntry) {
		this.foodLogEntry = foodLogEntry;
	}

	@Override
	public String toString() {
		return "FoodLogEntry [entry=" + foodLogEntry + "]";
	}
}
