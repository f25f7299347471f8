package com.ibm.icl.lks.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Root JSON object. The annotations give the keys "Details", "SummaryOfTokens" and
 * "SummaryOfFloating". Each list is null until set.
 */
public class LMSTATStatistics {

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
     * Writes a sample document: one token feature with 1200 of 10000 in use, three product
     * summaries using 30, 3 and 300 tokens, three Details with only the license type set, and one
     * empty floating summary.
     */
    public static void main(String[] args)
    {
    	ObjectMapper om = new ObjectMapper();
    	TokenFeature tf = new TokenFeature();
    	tf.setServer("local");
    	tf.setTokensInUse(1200);
    	tf.setTotalNoOfTokens(10000);
    	
    	TokenUsageSummary[] dd = {new TokenUsageSummary(), new TokenUsageSummary(), new TokenUsageSummary()};
    	
    	dd[0].setServer("local");
    	dd[0].setProduct("A");
    	dd[0].setNoOfUsers(3);
    	dd[0].setTokensInUse(30);
    	
    	dd[1].setServer("local");
    	dd[1].setProduct("C");
    	dd[1].setNoOfUsers(3);
    	dd[1].setTokensInUse(3);
    	
    	dd[2].setServer("local");
    	dd[2].setProduct("B");
    	dd[2].setNoOfUsers(3);
    	dd[2].setTokensInUse(300);
    	
    	List<TokenUsageSummary> list = new ArrayList<TokenUsageSummary>();
    	list.add(dd[0]);
    	list.add(dd[1]);
    	list.add(dd[2]);
    	
    	List<TokenFeature> list1 = new ArrayList<TokenFeature>();
    	list1.add(tf);
    	
    	SummaryOfTokens st = new SummaryOfTokens();
    	st.setTokenFeatureDetails(list1);
    	st.setTokenUsageSummary(list);
    	
    	List<SummaryOfTokens> list3 = new ArrayList<SummaryOfTokens>();
    	list3.add(st);
    	
    	Details detail1 = new Details();
    	detail1.setLicenseType("Floating");
    	
    	Details detail2 = new Details();
    	detail2.setLicenseType("Floating");
    	
    	Details detail3 = new Details();
    	detail3.setLicenseType("Tokens");
    	
    	List<Details> list2 = new ArrayList<Details>();
    	list2.add(detail1);
    	list2.add(detail2);
    	list2.add(detail3);
    	
    	SummaryOfFloating sf = new SummaryOfFloating();
    	List<SummaryOfFloating> list4 = new ArrayList<SummaryOfFloating>();
    	list4.add(sf);
    	
    	LMSTATStatistics stat = new LMSTATStatistics();
    	stat.setSummaryOfTokens(list3);
    	stat.setDetails(list2);
    	stat.setSummaryOfFloating(list4);
    	
    	
    	
    	// Any write failure is printed, and main returns normally.
    	try {
			om.writeValue(Paths.get("D:\\Details.json").normalize().toFile(), stat);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
}
