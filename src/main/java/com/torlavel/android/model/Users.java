/*
 * The wrapper that Gson parses /user and registration replies into; getUser() unwraps it.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * {"user":{"username":"bob","pro":false,"pro_plan_name":"Free"}}
 */
public class Users {

	@SerializedName("user")
	private User user;

	public User getUser() {
		return user;
	}
}
