/*
 * Holds one product's token use on a server: the user count, the number of tokens and a
 * tokens-per-license figure, serialized under the annotated capitalized names.
 */
package com.ibm.icl.lks.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenUsageSummary {

	public String getServer() {
		return server;
	}

	public String getProduct() {
		return product;
	}

	public int getNoOfUsers() {
		return noOfUsers;
	}

	public int getNumberOfTokens() {
		return numberOfTokens;
	}

	public int getTokensPerLicense() {
		return tokensPerLicense;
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

	/**
	 * setTokensInUse writes numberOfTokens, the field read by getNumberOfTokens and serialized as
	 * NumberOfTokens; no setter is named after that field.
	 */
	public void setTokensInUse(int numberOfTokens) {
		this.numberOfTokens = numberOfTokens;
	}

	public void setTokensPerLicense(int tokensPerLicense) {
		this.tokensPerLicense = tokensPerLicense;
	}

	@JsonProperty("Server")
	private String server = null;

	@JsonProperty("Product")
	private String product = null;

	@JsonProperty("NoOfUsers")
	private int noOfUsers = 0;

	@JsonProperty("NumberOfTokens")
	private int numberOfTokens = 0;

	@JsonProperty("TokensPerLicense")
	private int tokensPerLicense = 0;
}
