/*
 * Checks sign-in and registration fields on their own, with no shared state or call order, and
 * each check returns false for null rather than throwing.
 */
package com.torlavel.android.util;

import java.util.regex.Pattern;

/**
 * Client-side checks of the sign-in and registration fields; an empty field is invalid.
 */
public class Validation {

	/** 3 to 30 letters, digits, dots, dashes or underscores. */
	private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._-]{3,30}");
	/** Something@something.something, without spaces. */
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	/**
	 * This is a length check only, so six characters of any kind pass: "      " passes and "12345"
	 * fails.
	 */
	private static final int PASSWORD_MIN_LENGTH = 6;

	/**
	 * matches() needs the whole string to fit the pattern, so "a b" fails on its space and "ab"
	 * fails on its length.
	 */
	public static boolean validateUsername(String username) {
		return username != null && USERNAME.matcher(username).matches();
	}

	public static boolean validatePassword(String password) {
		return password != null && password.length() >= PASSWORD_MIN_LENGTH;
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
