/*
 * Gson fills this from the user object, and Utils stores it in preferences as JSON and reads it
 * back the same way.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in account, as the API sends it under "user".
 */
public class User {

	private String username;
	@SerializedName("pro")
	private boolean pro;
	@SerializedName("pro_plan_name")
	private String proPlanName;

	public String getUsername() {
		return username;
	}

	public boolean isPro() {
		return pro;
	}

	public String getProPlanName() {
		return proPlanName;
	}
}
