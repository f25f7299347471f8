/*
 * Groups per-server token totals and per-product token usage rows into one object, which Jackson
 * writes as TokenFeature and TokenUsageSummary. Both lists stay null until set, and the setters
 * store the caller's list reference as given.
 */
package com.ibm.icl.lks.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SummaryOfTokens {
	
	public List<TokenFeature> getTokenFeatureDetails() {
		return tokenFeatureDetails;
	}

	public List<TokenUsageSummary> getTokenUsageSummary() {
		return tokenUsageSummary;
	}

	public void setTokenFeatureDetails(List<TokenFeature> tokenFeatureDetails) {
		this.tokenFeatureDetails = tokenFeatureDetails;
	}

	public void setTokenUsageSummary(List<TokenUsageSummary> summary) {
		this.tokenUsageSummary = summary;
	}

	@JsonProperty("TokenFeature")
	private List<TokenFeature> tokenFeatureDetails = null;
	
	@JsonProperty("TokenUsageSummary")	
	private List<TokenUsageSummary> tokenUsageSummary = null;

}
