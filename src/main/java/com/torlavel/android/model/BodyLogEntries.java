/*
 * Wraps one body log entry under the "body_log_entry" key, so Gson can read each element of a body
 * log array, and rebuilds that same wrapper shape when the entry is sent back as JSON.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
* [{"body_log_entry":{"id":167097911,"body_metric_id":13,"base_metric_weight_value":256,"base_metric_length_value":10000,"body_metric_identifier":"body_weight","unit":"pounds","value":165.0,"logged_on":"2007-11-18","created_at":"2007-11-19T02:59:32-05:00"}}]
**/
public class BodyLogEntries {

	@SerializedName("body_log_entry")
	private BodyLogEntry bodyLogEntry;

	public BodyLogEntry getBodyLogEntry() {
		return bodyLogEntry;
	}

	public void setBodyLogEntry(BodyLogEntry bodyLogEntry) {
		this.bodyLogEntry = bodyLogEntry;
	}

	@Override
	public String toString() {
		return "BodyLogEntry [entry=" + bodyLogEntry + "]";
	}

	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// A null entry makes this throw NullPointerException.
		JSONObject entryJson = bodyLogEntry.toJsonObject();
		if (entryJson != null) json.put("body_log_entry", entryJson);

		return json;
	}
}
