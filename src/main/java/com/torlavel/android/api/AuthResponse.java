/*
 * Pairs the HTTP response of a sign-in with the first cookie the server set, so the caller can
 * check the status and then store that cookie.
 */
package com.torlavel.android.api;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

/**
 * The answer to a login: the HTTP response and the session cookie it set (null if none).
 */
public class AuthResponse {

	private HttpResponse response;
	private Cookie cookie;

	public AuthResponse(HttpResponse response, Cookie cookie) {
		this.response = response;
		this.cookie = cookie;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public Cookie getCookie() {
		return cookie;
	}
}
