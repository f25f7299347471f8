/*
 * Pairs a user name with a host, which Jackson maps to the JSON keys "User" and "Host".
 */
package com.ibm.icl.converter.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserHost {
    
	//------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------

	public UserHost() { }
	/**
	 * Sets both values at once. The no-argument constructor leaves both null, and it is the one a
	 * JSON reader uses before calling the setters.
	 */
	public UserHost(String user, String host) { 
		this.username = user;
		this.host = host;
	}
	
	//------------------------------------------------------------------
	// Getters
	//------------------------------------------------------------------

	@JsonProperty("User")
	public String getUser() { return username; }
	
	@JsonProperty("Host")
	public String getHost() { return host; }
	
	//------------------------------------------------------------------
	// Setters
	//------------------------------------------------------------------

	@JsonProperty("User")
	public void setUser(String user) { this.username = user; }
	
	@JsonProperty("Host")
	public void setHost(String host) { this.host = host; }

	/**
	 * The field is named username but is exposed as "User" through getUser and setUser.
	 */
	@JsonProperty("User")
	private String username = null;
	
	@JsonProperty("Host")
	private String host = null;
}
