/*
 * Holds one record of peak concurrent license use and its denial count, which Jackson reads or
 * writes with capitalized JSON keys such as "Time" and "ELMRoleName". Each getter, setter and
 * field carries the same key, so each value has a single property name in both directions.
 */
package com.ibm.icl.converter.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConcurrentPeakUsage {
   
	@JsonProperty("Time")
	public String getTime() { return time; }
	
	@JsonProperty("Feature")
	public String getFeature() { return feature; }
	
	@JsonProperty("Product")
	public String getProduct() { return product; }
	
	@JsonProperty("ELMRoleName")
	public String getElmRoleName() { return elmRoleName; }
	
	@JsonProperty("Type")
	public String getType() { return type; }
	
	@JsonProperty("Peak")
	public Integer getPeak() { return peak; }
	
	@JsonProperty("Denial")
	public Integer getDenial() { return denial; }

	@JsonProperty("Time")
	public void setTime(String time) { this.time = time; }
	
	@JsonProperty("Feature")
	public void setFeature(String feature) { this.feature = feature; }
	
	@JsonProperty("Product")
	public void setProduct(String product) { this.product = product; }
	
	@JsonProperty("ELMRoleName")
	public void setElmRoleName(String elmRoleName) { this.elmRoleName = elmRoleName; }
	
	@JsonProperty("Type")
	public void setType(String type) { this.type = type; }
	
	@JsonProperty("Peak")
	public void setPeak(Integer peak) { this.peak = peak; }
	
	@JsonProperty("Denial")
	public void setDenial(Integer denial) { this.denial = denial; }

	@JsonProperty("Time")
	private String time = null;
	
	@JsonProperty("Feature")
	private String feature = null;
	
	@JsonProperty("Product")
	private String product = null;
	
	@JsonProperty("ELMRoleName")
	private String elmRoleName = null;
	
	@JsonProperty("Type")
	private String type = null;
	
	/**
	 * Peak and denial start at 0, so a record whose JSON leaves them out reports zero. An explicit
	 * JSON null passes through the Integer setter and stores null instead.
	 */
	@JsonProperty("Peak")
	private Integer peak = 0;
	
	@JsonProperty("Denial")
	private Integer denial = 0;
}
