/*
 * Gson fills value; Utils.persistCalorieDietGoal stores it.
 */
package com.torlavel.android.model;

/**
 * A daily goal; for the calorie goal the value is in kcal.
 */
public class DietGoal {

	private int value;

	public int getValue() {
		return value;
	}
}
