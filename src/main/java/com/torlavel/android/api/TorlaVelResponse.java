/*
 * Only TorlaVel.send() builds these, after the body is read and the response closed, so screens
 * use the status line and headers here and never the entity; getData() must be cast to the type
 * that was requested.
 */
package com.torlavel.android.api;

import org.apache.http.HttpResponse;

/**
 * An answer of the web API: the HTTP response (status line, headers), the body text, and on a 200
 * the body parsed into the models (null otherwise).
 */
public class TorlaVelResponse {

	private HttpResponse response;
	private Object data;
	private String strData;

	public TorlaVelResponse(HttpResponse response, Object data, String strData) {
		this.response = response;
		this.data = data;
		this.strData = strData;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public Object getData() {
		return data;
	}

	public String getStrData() {
		return strData;
	}
}
