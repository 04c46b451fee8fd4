/*
 * Holds one body measurement as Gson reads it: SerializedName maps the snake_case keys to fields,
 * while id, unit and value match their keys by name. Dates and timestamps stay as the raw strings.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyLogEntry {

	private int id;
	@SerializedName("body_metric_id")
	private int bodyMetricId;
	@SerializedName("base_metric_weight_value")
	private int baseMetricWeightValue;
	@SerializedName("base_metric_length_value")
	private int baseMetricLengthValue;
	@SerializedName("body_metric_identifier")
	private String bodyMetricIdentifier;
	private String unit;
	private float value;
	@SerializedName("created_at")
	private String createdAt;
	@SerializedName("logged_on")
	private String loggedOn;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getLoggedOn() {
		return loggedOn;
	}
	public void setLoggedOn(String loggedOn) {
		this.loggedOn = loggedOn;
	}
	public float getValue() {
		return value;
	}
	public void setValue(float value) {
		this.value = value;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public void setBaseMetricLengthValue(int baseMetricLengthValue) {
		this.baseMetricLengthValue = baseMetricLengthValue;
	}
	public int getBaseMetricLengthValue() {
		return baseMetricLengthValue;
	}
	public void setBodyMetricIdentifier(String bodyMetricIdentifier) {
		this.bodyMetricIdentifier = bodyMetricIdentifier;
	}
	public String getBodyMetricIdentifier() {
		return bodyMetricIdentifier;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public void setBodyMetricId(int bodyMetricId) {
		this.bodyMetricId = bodyMetricId;
	}
	public int getBodyMetricId() {
		return bodyMetricId;
	}
	public void setBaseMetricWeightValue(int baseMetricWeightValue) {
		this.baseMetricWeightValue = baseMetricWeightValue;
	}
	public int getBaseMetricWeightValue() {
		return baseMetricWeightValue;
	}
	
	/**
	 * Writes only the metric identifier, unit and value, so id, metric id, base values and dates
	 * are lost when the object goes back out as JSON. With org.json, putting a null identifier or
	 * unit leaves that key out, and a NaN or infinite value makes put throw JSONException.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("body_metric_identifier", bodyMetricIdentifier);
		json.put("unit", unit);
		json.put("value", value);
		
		return json;
	}

}
