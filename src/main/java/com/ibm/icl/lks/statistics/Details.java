/*
 * Holds one usage record as a plain bean. The JSON names sit on the fields, and Jackson links each
 * field with the getter and setter of the same property name. So a value set through a setter is
 * written under the field's JSON name, which can differ from the accessor name. Each record is
 * filled and read one property at a time, with no checks between them.
 */
package com.ibm.icl.lks.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Details {

    public String getUserName() {
		return userName;
	}
    
    public String getHostName() {
		return hostName;
	}
    
    public String getDisplay() {
		return display;
	}
    
    public String getServer() {
    	return server;
    }
    
    public String getProduct() {
    	return product;
    }
    
    public String getLicenseType() {
    	return licenseType;
    }
    
    public String getUsageStartTime() {
    	return usageStartTime;
    }
    
    /**
     * Returns the license count as set, or 0 if the setter was never called.
     */
    public int getNoOfLicenses() {
    	return noOfLicenses;
    }
    
    public int getNoOfTokens() {
    	return noOfTokens;
    }
    
    public void setUserName(String userName) {
		this.userName = userName;
	}
    
    public void setHostName(String hostName) {
    	this.hostName = hostName;
    }
    
    public void setDisplay(String display) {
    	this.display = display;
    }
    
    public void setServer(String server) {
    	this.server = server;
    }

    public void setProduct(String product) {
    	this.product = product;
    }
    
    public void setLicenseType(String licenseType) {
    	this.licenseType = licenseType;
    }
    
    /**
     * Keeps the start time as the text it was given, without parsing or checking its format.
     */
    public void setUsageStartTime(String usageStartTime) {
    	this.usageStartTime = usageStartTime;
    }
    
    public void setNoOfLicenses(int noOfLicenses) {
    	this.noOfLicenses = noOfLicenses;
    }
    	
    public void setNoOfTokens(int noOfTokens) {
    	this.noOfTokens = noOfTokens;
    }
    
	/**
	 * Text fields start as null and count fields as 0 until their setters run.
	 */
	@JsonProperty("UserName")
	private String userName = null;
	
	@JsonProperty("HostName")
	private String hostName = null;
	
	@JsonProperty("Display")
	private String display = null;
	
	/**
	 * The JSON name NumberOfLicenses differs from the field name, and Jackson links it to
	 * getNoOfLicenses and setNoOfLicenses through the property name noOfLicenses.
	 */
	@JsonProperty("NumberOfLicenses")
	private int noOfLicenses = 0;
	
	@JsonProperty("Server")
	private String server = null;
	
	@JsonProperty("Product")
	private String product = null;
		
	@JsonProperty("UsageStartTime")
	private String usageStartTime = null;
	
	@JsonProperty("NumberOfTokens")
	private int noOfTokens = 0;
	
	@JsonProperty("LicenseType")
	private String licenseType = null;
}
