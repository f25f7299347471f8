/*
 * Holds the attributes of one license entry and maps them to and from JSON through Jackson, using
 * capitalized property names set on the fields. getIdentifier joins six of the fields into a
 * composite key that is left out of the JSON. Jackson can fill an instance through the no-argument
 * constructor and the setters, and the full constructor sets every field at once.
 */
package com.ibm.icl.lks.licenses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class License {

	/**
	 * Leaves the field defaults: tokenCost -1, quantity 0, isNew and isInUse true, all strings
	 * null.
	 */
	public License() {}

	public License(String aFeature, String aProduct, String aDaemon, String aVersion,
						String aDateOfExpiry, int aQuantity, String aDateOfIssue, int aTokenCost, String aFileName,
						String host, String port, boolean isNew, boolean isInUse) {

		feature = aFeature;
		product = aProduct;
		daemon = aDaemon;
		version = aVersion;
		dateOfExpiry = aDateOfExpiry;
		quantity = aQuantity;
		dateOfIssue = aDateOfIssue;
		tokenCost = aTokenCost;
		licenseFileName = aFileName;
		serverHost = host;
		serverPort = port;
		// The isNew and isInUse arguments are passed in the opposite order from the one in which
		// they are assigned, so callers must follow the parameter list.
		this.isInUse = isInUse;
		this.isNew = isNew;
	}

	public String getFeature() {
		return feature;
	}
	
	public String getProduct() {
		return product;
	}
	
	public String getDaemon() {
		return daemon;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getDateOfExpiry() {
		return dateOfExpiry;
	}
	
	public int getQuantity() {
		return quantity;
	}
	
	public String getDateOfIssue() {
		return dateOfIssue;
	}
	
	public int getTokenCost() {
		return tokenCost;
	}
	
	public String getLicenseFileName() {
		return licenseFileName;
	}
	
	@JsonIgnore
	public String getIdentifier() {
		// Joins feature, version, expiry, issue date, token cost and file name with "===". For
		// example, F, 1.0, X, Y, 2 and a.dat give "F===1.0===X===Y===2===a.dat". A null string
		// field appears as "null". Product, daemon, quantity, server and flags do not affect the
		// key.
		StringBuffer sb = new StringBuffer();
		sb.append(feature)
			.append("===")
			.append(version)
			.append("===")
			.append(dateOfExpiry)
			.append("===")
			.append(dateOfIssue)
			.append("===")
			.append(tokenCost)
			.append("===")
			.append(licenseFileName);
		return sb.toString();
	}
	
	public String getServerHost() {
		return serverHost;
	}
	
	public String getServerPort() {
		return serverPort;
	}
	
	public boolean getIsNew() {
		return isNew;
	}
	
	@JsonProperty("IsInUse")
	public boolean getIsInUse() {
		return isInUse;
	}
	
	public void setFeature(String feature) {
		this.feature = feature;
	}
	
	public void setProduct(String product) {
		this.product = product;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setDaemon(String daemon) {
		this.daemon = daemon;
	}
	
	/**
	 * Writes dateOfExpiry, which is serialized as "DateOfExpiry".
	 */
	public void setExpiryDate(String expiryDate) {
		this.dateOfExpiry = expiryDate;
	}
	
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	/**
	 * Writes dateOfIssue, which is serialized as "DateOfIssue".
	 */
	public void setIssueDate(String issueDate) {
		this.dateOfIssue = issueDate;
	}
	
	public void setTokenCost(int cost) {
		this.tokenCost = cost;
	}
	
	public void setServerHost(String host) {
		this.serverHost = host;
	}
	
	public void setServerPort(String port) {
		this.serverPort = port;
	}
	
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public void setIsInUse(boolean isInUse) {
		this.isInUse = isInUse;
	}

	@Override
	public String toString() {
		// Leaves out product, daemon, server host and port, and isInUse.
		StringBuffer sb = new StringBuffer();
		sb.append("Feature :- ")
			.append(this.feature).append("; Version :- ")
			.append(this.version).append("; Expiry :- ")
			.append(this.dateOfExpiry).append("; Issued :- ")
			.append(this.dateOfIssue).append("; Quantity :- ")
			.append(this.quantity).append("; Token Cost :- ")
			.append(this.tokenCost).append("; File :- ")
			.append(this.licenseFileName).append("; Is new :- ")
			.append(this.isNew);
		return sb.toString();
	}

	@JsonProperty("Feature")
	private String feature = null;
	
	@JsonProperty("Product")
	private String product = null;
	
	@JsonProperty("Daemon")
	private String daemon = null;
	
	@JsonProperty("Version")
	private String version = null;
	
	@JsonProperty("DateOfExpiry")
	private String dateOfExpiry = null;
	
	@JsonProperty("Quantity")
	private int quantity = 0;
	
	@JsonProperty("DateOfIssue")
	private String dateOfIssue = null;

	@JsonProperty("TokenCost")
	private int tokenCost = -1;
	
	@JsonProperty("LicenseFileName")
	private String licenseFileName = null;

	@JsonProperty("ServerHost")
	private String serverHost = null;

	@JsonProperty("ServerPort")
	private String serverPort = null;
	
	/**
	 * Defaults to true when the value is not supplied.
	 */
	@JsonProperty("IsNew")
	private boolean isNew = true;
	
	@JsonProperty("IsInUse")
	private boolean isInUse = true;
}
