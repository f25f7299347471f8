/*
 * Carries one license-denial event for Jackson: the user and host that were denied, the feature,
 * product and role involved, the reason, and how many licenses and attempts were counted. The
 * getter, setter and field for each value carry the same capitalized key, so each JSON key binds
 * to exactly one property.
 */
package com.ibm.icl.converter.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DenialActivity {
    
	@JsonProperty("Time")
	public String getTime() { return time; }
	
	@JsonProperty("Username")
	public String getUsername() { return username; }
	
	@JsonProperty("Host")
	public String getHost() { return host; }
	
	@JsonProperty("Feature")
	public String getFeature() { return feature; }
	
	@JsonProperty("Product")
	public String getProduct() { return product; }
	
	@JsonProperty("ELMRoleName")
	public String getElmRoleName() { return elmRoleName; }
	
	@JsonProperty("Type")
	public String getType() { return type; }
	
	@JsonProperty("Reason")
	public String getReason() { return reason; }
	
	@JsonProperty("Licenses")
	public Integer getLicenses() { return licenses; }
	
	@JsonProperty("Attempts")
	public Short getAttempts() { return attempts; }

	@JsonProperty("Time")
	public void setTime(String time) { this.time = time; }
	
	@JsonProperty("Username")
	public void setUsername(String username) { this.username = username; }
	
	@JsonProperty("Host")
	public void setHost(String host) { this.host = host; }
	
	@JsonProperty("Feature")
	public void setFeature(String feature) { this.feature = feature; }
	
	@JsonProperty("Product")
	public void setProduct(String product) { this.product = product; }
	
	@JsonProperty("ELMRoleName")
	public void setElmRoleName(String elmRoleName) { this.elmRoleName = elmRoleName; }
	
	@JsonProperty("Type")
	public void setType(String type) { this.type = type; }
	
	@JsonProperty("Reason")
	public void setReason(String reason) { this.reason = reason; }
	
	/**
	 * Takes a primitive int and autoboxes it into the Integer field, so this setter never stores
	 * null, while the getter still returns the wrapper type.
	 */
	@JsonProperty("Licenses")
	public void setLicenses(int licenses) { this.licenses = licenses; }
	
	/**
	 * Attempts is held as a short, so a stored count must lie between -32768 and 32767.
	 */
	@JsonProperty("Attempts")
	public void setAttempts(short attempts) { this.attempts = attempts; }

	@JsonProperty("Time")
	private String time = null;
	
	@JsonProperty("Username")
	private String username = null;
	
	@JsonProperty("Host")
	private String host = null;
	
	@JsonProperty("Feature")
	private String feature = null;
	
	@JsonProperty("Product")
	private String product = null;
	
	@JsonProperty("ELMRoleName")
	private String elmRoleName = null;
	
	@JsonProperty("Type")
	private String type = null;
	
	@JsonProperty("Reason")
	private String reason = null;
	
	/**
	 * Both numeric fields default to 0, so a JSON object without "Licenses" or "Attempts" gives
	 * zeros rather than null.
	 */
	@JsonProperty("Licenses")
	private Integer licenses = 0;
	
	@JsonProperty("Attempts")
	private Short attempts = 0;
}
