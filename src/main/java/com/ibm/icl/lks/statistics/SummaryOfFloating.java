/*
 * Holds one floating-license usage entry: server, product, user count, total licenses and licenses
 * in use. Jackson writes the fields under the capitalized names in the annotations, and the
 * strings start null while the counts start at zero.
 */
package com.ibm.icl.lks.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SummaryOfFloating {
	
	public String getServer() {
		return server;
	}

	public String getProduct() {
		return product;
	}

	public int getNoOfUsers() {
		return noOfUsers;
	}

	public int getTotalNoOfLicenses() {
		return totalNoOfLicenses;
	}

	public int getLicensesInUse() {
		return licensesInUse;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setNoOfUsers(int noOfUsers) {
		this.noOfUsers = noOfUsers;
	}

	public void setTotalNoOfLicenses(int totalNoOfLicenses) {
		this.totalNoOfLicenses = totalNoOfLicenses;
	}

	public void setLicensesInUse(int licensesInUse) {
		this.licensesInUse = licensesInUse;
	}

	/**
	 * Nothing ties licensesInUse to totalNoOfLicenses, and the setters store any int, including
	 * negative values.
	 */
	@JsonProperty("Server")
	private String server = null;

	@JsonProperty("Product")
	private String product = null;

	@JsonProperty("NoOfUsers")
	private int noOfUsers = 0;

	@JsonProperty("TotalNoOfLicenses")
	private int totalNoOfLicenses = 0;

	@JsonProperty("LicensesInUse")
	private int licensesInUse = 0;
}
