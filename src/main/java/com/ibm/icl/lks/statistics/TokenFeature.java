/*
 * Holds one server's token totals, the number of tokens that exist and the number in use, which
 * Jackson writes as Server, TotalNoOfTokens and TokensInUse. No free count is derived or checked
 * here.
 */
package com.ibm.icl.lks.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenFeature {
	
	public String getServer() {
		return server;
	}

	public int getTotalNoOfTokens() {
		return totalNoOfTokens;
	}

	public int getTokensInUse() {
		return tokensInUse;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setTotalNoOfTokens(int totalNoOfTokens) {
		this.totalNoOfTokens = totalNoOfTokens;
	}

	public void setTokensInUse(int tokensInUse) {
		this.tokensInUse = tokensInUse;
	}

	@JsonProperty("Server")
	private String server = null;
	
	@JsonProperty("TotalNoOfTokens")
	private int totalNoOfTokens = 0;

	@JsonProperty("TokensInUse")
	private int tokensInUse = 0;
}
