/*
 * Pairs a body-fat entry and a body-weight entry with shared logged-on and created-at strings so
 * both can be handled as one record. It has no JSON mapping and is filled only through setters, so
 * any part left unset stays null.
 */
package com.torlavel.android.model;

public class DuoBodyLogEntry {
	
	private BodyLogEntry bodyFatLogEntry;
	private BodyLogEntry bodyWeightLogEntry;
	private String loggedOn;
	private String createdAt;
	
	
	public BodyLogEntry getBodyFatLogEntry() {
		return bodyFatLogEntry;
	}
	public void setBodyFatLogEntry(BodyLogEntry logEntry) {
		this.bodyFatLogEntry = logEntry;
	}
	public void setBodyWeightLogEntry(BodyLogEntry bodyWeightLogEntry) {
		this.bodyWeightLogEntry = bodyWeightLogEntry;
	}
	public BodyLogEntry getBodyWeightLogEntry() {
		return bodyWeightLogEntry;
	}
	public void setLoggedOn(String loggedOn) {
		this.loggedOn = loggedOn;
	}
	public String getLoggedOn() {
		return loggedOn;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}	

}
