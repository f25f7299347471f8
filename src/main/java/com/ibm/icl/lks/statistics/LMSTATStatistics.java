/*
 * Holds the three lists that make up an lmstat statistics report: per-checkout details, token
 * summaries and floating summaries, each written under the JSON key given by its Jackson
 * annotation. The main method builds a small sample report by hand. It groups a token feature and
 * per-product token usage into one SummaryOfTokens, then writes the whole object as JSON through
 * an ObjectMapper.
 */
package com.ibm.icl.lks.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LMSTATStatistics {

	/**
	 * Jackson writes this list under the capitalised key Details rather than the field name. The
	 * list starts null, so if no setter is called it is written as null.
	 */
	@JsonProperty("Details")
	private List<Details> details = null;

	@JsonProperty("SummaryOfTokens")
	private List<SummaryOfTokens> summaryOfTokens = null;

	@JsonProperty("SummaryOfFloating")
	private List<SummaryOfFloating> summaryOfFloating = null;

	public List<Details> getDetails() {
		return details;
	}

	public List<SummaryOfTokens> getSummaryOfTokens() {
		return summaryOfTokens;
	}

	public List<SummaryOfFloating> getSummaryOfFloating() {
		return summaryOfFloating;
	}

	public void setDetails(List<Details> details) {
		this.details = details;
	}

	public void setSummaryOfTokens(List<SummaryOfTokens> summary) {
		this.summaryOfTokens = summary;
	}

	public void setSummaryOfFloating(List<SummaryOfFloating> summary) {
		this.summaryOfFloating = summary;
	}
	
    /**
     * Builds one sample of each nested structure with fixed values and serializes it, so the JSON
     * layout can be checked. Generation, mapping and IO failures are only printed.
     */
    public static void main(String[] args)
    {
    	ObjectMapper objectMapper = new ObjectMapper();
    	TokenFeature tokenFeature = new TokenFeature();
    	tokenFeature.setServer("local");
    	tokenFeature.setTokensInUse(1200);
    	tokenFeature.setTotalNoOfTokens(10000);
    	
    	// Three products share the same server and user count but use 30, 3 and 300 tokens. They
    	// are added in A, C, B order, and the list keeps that order in the output.
    	TokenUsageSummary[] tokenUsageSummaries = {new TokenUsageSummary(), new TokenUsageSummary(), new TokenUsageSummary()};
    	
    	tokenUsageSummaries[0].setServer("local");
    	tokenUsageSummaries[0].setProduct("A");
    	tokenUsageSummaries[0].setNoOfUsers(3);
    	tokenUsageSummaries[0].setTokensInUse(30);
    	
    	tokenUsageSummaries[1].setServer("local");
    	tokenUsageSummaries[1].setProduct("C");
    	tokenUsageSummaries[1].setNoOfUsers(3);
    	tokenUsageSummaries[1].setTokensInUse(3);
    	
    	tokenUsageSummaries[2].setServer("local");
    	tokenUsageSummaries[2].setProduct("B");
    	tokenUsageSummaries[2].setNoOfUsers(3);
    	tokenUsageSummaries[2].setTokensInUse(300);
    	
    	List<TokenUsageSummary> listOfTokenUsageSummaries = new ArrayList<TokenUsageSummary>();
    	listOfTokenUsageSummaries.add(tokenUsageSummaries[0]);
    	listOfTokenUsageSummaries.add(tokenUsageSummaries[1]);
    	listOfTokenUsageSummaries.add(tokenUsageSummaries[2]);
    	
    	List<TokenFeature> listOfTokenFeatures = new ArrayList<TokenFeature>();
    	listOfTokenFeatures.add(tokenFeature);
    	
    	// One SummaryOfTokens pairs the single server-wide token feature with the per-product
    	// usage list, and is itself wrapped in a one-element list.
    	SummaryOfTokens summaryOfTokens = new SummaryOfTokens();
    	summaryOfTokens.setTokenFeatureDetails(listOfTokenFeatures);
    	summaryOfTokens.setTokenUsageSummary(listOfTokenUsageSummaries);
    	
    	List<SummaryOfTokens> listOfSummariesOfTokens = new ArrayList<SummaryOfTokens>();
    	listOfSummariesOfTokens.add(summaryOfTokens);
    	
    	// Only the license type is set on these details, so their other properties keep their
    	// default values.
    	Details detail1 = new Details();
    	detail1.setLicenseType("Floating");
    	
    	Details detail2 = new Details();
    	detail2.setLicenseType("Floating");
    	
    	Details detail3 = new Details();
    	detail3.setLicenseType("Tokens");
    	
    	List<Details> listOfDetails = new ArrayList<Details>();
    	listOfDetails.add(detail1);
    	listOfDetails.add(detail2);
    	listOfDetails.add(detail3);
    	
    	// Nothing is set on this floating summary, so its entry shows default values.
    	SummaryOfFloating summaryOfFloating = new SummaryOfFloating();
    	List<SummaryOfFloating> listOfSummariesOfFloating = new ArrayList<SummaryOfFloating>();
    	listOfSummariesOfFloating.add(summaryOfFloating);
    	
    	LMSTATStatistics statistics = new LMSTATStatistics();
    	statistics.setSummaryOfTokens(listOfSummariesOfTokens);
    	statistics.setDetails(listOfDetails);
    	statistics.setSummaryOfFloating(listOfSummariesOfFloating);
    	
    	
    	
    	try {
			// The path is normalized before it becomes a File. writeValue creates or overwrites
			// that file.
			objectMapper.writeValue(Paths.get("D:\\Details.json").normalize().toFile(), statistics);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
}
