/*
 * Wraps one diet goal read from JSON under the "diet_goal" key; toString embeds the nested goal's
 * own string form.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

public class DietGoals {

	@SerializedName("diet_goal")
	private DietGoal dietGoal;

	@Override
	public String toString() {
		return "DietGoal [diet_goal=" + dietGoal + "]";
	}

	public DietGoal getDietGoal() {
		return dietGoal;
	}

	public void setDietGoal(DietGoal dietGoal) {
		this.dietGoal = dietGoal;
	}
}
