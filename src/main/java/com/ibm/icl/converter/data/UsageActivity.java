/*
 * Describes one usage record for Jackson: the time, the user and host, the feature, product, role
 * and type used, and two totals in hours. Each getter, setter and field carries the same
 * capitalized key, so each JSON key binds to one property.
 */
package com.ibm.icl.converter.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UsageActivity {
    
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
	
	@JsonProperty("LicenseHours")
	public Double getLicenseHours() { return licenseHours; }
	
	@JsonProperty("ProductUsageHours")
	public Double getProductUsageHours() { return productUsageHours; }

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
	
	/**
	 * Accepts a Double, so an explicit JSON null replaces the 0.0 default with null, and
	 * getLicenseHours then returns null.
	 */
	@JsonProperty("LicenseHours")
	public void setLicenseHours(Double licenseHours) { this.licenseHours = licenseHours; }
	
	@JsonProperty("ProductUsageHours")
	public void setProductUsageHours(Double productUsageHours) { this.productUsageHours = productUsageHours; }

	/**
	 * Text fields start as null, so any key absent from the JSON stays null.
	 */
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

	/**
	 * Both hour totals start at 0.0, so a record whose JSON leaves them out reports zero hours
	 * rather than null.
	 */
	@JsonProperty("LicenseHours")
	private Double licenseHours = 0.0;
	
	@JsonProperty("ProductUsageHours")
	private Double productUsageHours = 0.0;
}
