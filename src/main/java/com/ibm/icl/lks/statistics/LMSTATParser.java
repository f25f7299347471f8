package com.ibm.icl.lks.statistics;

import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns lmstat text into per-checkout Details, per-server token totals, and summaries keyed
 * "server===product". Each instance keeps its own results across calls. The feature-to-product map
 * and the date formatter builder are static and shared by all instances.
 */
public class LMSTATParser {

	public LMSTATParser() {
		if (null == st_datetimeFormatBuilder) {
			st_datetimeFormatBuilder = new DateTimeFormatterBuilder();
			st_datetimeFormatBuilder.parseCaseInsensitive();
			// lmstat start times carry no year; parseStartTime finds it from the day name.
			st_datetimeFormatBuilder.appendPattern("EEE M/d H:mm");
		}

		if (null == st_mapFeatureToProductName) {
			st_mapFeatureToProductName = new MapConfiguration(new HashMap<String, String>());
			loadProperties();
		}
	}

	public void parseOutput(String serverName, String lmstatOutput) {
		if (!lmstatOutput.contains("license server UP") || !lmstatOutput.contains("ibmratl: UP")) {
			st_logger.error("The LKS is either not running or unreachable.");
			return;
		}

		String[] arrayOfOutPutLines = null;
		List<String> linesInOutput = null;

		// Split output by line
		// Ignore unrequired lines
		arrayOfOutPutLines = lmstatOutput.split("\n");
		// Filtering happens before any offset is computed, so every later "index + n" counts only
		// the kept lines.
		linesInOutput = Arrays.stream(arrayOfOutPutLines).filter(str -> {
			return (!(str.trim().contains("(Error: ") || str.trim().contains("unsupported by licensed server")
					|| str.trim().contains("(Uncounted, node-locked)") || str.trim().contains("dev_ed")
					|| str.trim().contains("Rhapsody_C") || str.trim().contains("Rhapsody_Java")));
		}).map(elem -> new String(elem)).collect(Collectors.toList());

		// Find the details pertaining to tokens
		String tokensIndicator = null;
		tokensIndicator = linesInOutput.stream().filter(str -> str.trim().contains("Users of TLSTOK:")).findAny()
				.orElse(null);

		// Construct the required token details
		if (null != tokensIndicator) {
			constructTokensDetails(serverName, tokensIndicator, linesInOutput);
		}

		// Construct the required floating feature details
		constructFloatingFeatureDetails(serverName, linesInOutput);
	}

	private void constructTokensDetails(String serverName, String tokensIndicator, List<String> linesInOutput) {
		int index = -1;

		//// Construct token feature details
		// Find total number of tokens purchased
		index = tokensIndicator.indexOf("Total of ");
		String tokensDetails = null;
		tokensDetails = tokensIndicator.substring(index + 9);
		String totalNoOfTokens = null;
		index = tokensDetails.indexOf(' ');
		totalNoOfTokens = tokensDetails.substring(0, index);

		// Find total number of tokens issued
		index = tokensDetails.indexOf("Total of ");
		tokensDetails = tokensDetails.substring(index + 9);
		String noOfTokensInUse = null;
		index = tokensDetails.indexOf(' ');
		noOfTokensInUse = tokensDetails.substring(0, index);

		// Construct
		TokenFeature tokenFeatureDetails = new TokenFeature();
		tokenFeatureDetails.setServer(serverName);
		tokenFeatureDetails.setTokensInUse(Integer.valueOf(noOfTokensInUse));
		tokenFeatureDetails.setTotalNoOfTokens(Integer.valueOf(totalNoOfTokens));
		tokenFeature.add(tokenFeatureDetails);

		//// Construct token usage summary details
		if (0 < Integer.valueOf(noOfTokensInUse)) {
			constructTokensUsageDetails(serverName, linesInOutput);
		}

	}

	private void constructTokensUsageDetails(String serverName, List<String> linesInOutput) {
		int index = -1;

		// Find index of line that shows tokens usage details
		index = IntStream.range(0, linesInOutput.size()).filter(i -> linesInOutput.get(i).contains("\"TLSTOK\""))
				.toArray()[0];

		String currentCheckout = linesInOutput.get(index + 3).trim();
		int counter = index + 3;
		while (!currentCheckout.isEmpty()) {
			// Find version number before which the checkout details are indicated
			int indexVersion = currentCheckout.indexOf("(v");

			// Retrieve the relevant data
			String relevantData = currentCheckout.substring(0, indexVersion).trim();

			// Retrieve the details logged with check out
			// Find if details are in the format #tag# data data data #tag#
			// If not, take the text after the last space
			int indexCheckOutData = relevantData.indexOf("#u#");
			String checkOutData = null;
			if (-1 != indexCheckOutData) {
				checkOutData = relevantData.substring(indexCheckOutData).trim();
			} else {
				checkOutData = relevantData.substring(relevantData.lastIndexOf(" ") + 1).trim();
			}
			String[] infoFromCheckOutData = parseCheckOutData(checkOutData);
			String feature = "";
			if (null != infoFromCheckOutData[1]) {
				feature = infoFromCheckOutData[1].trim();
			}

			// Parse data to get to the information through the user name
			String[] clientDetails = relevantData.substring(0, relevantData.lastIndexOf(checkOutData)).trim()
					.split(" ");

			// Obtain from the client details starting from the end
			// display, host name and user name
			String display = clientDetails[clientDetails.length - 1].trim();
			String hostname = clientDetails[clientDetails.length - 2].trim();
			String username = "";
			if (null != infoFromCheckOutData[0]) {
				username = infoFromCheckOutData[0].trim();
			} else {
				for (int loopCounter = 0; loopCounter <= clientDetails.length - 3; loopCounter++) {
					username += (clientDetails[loopCounter] + " ");
				}
				username = username.trim();
			}

			// Number of tokens and usage start date time
			// Information starts after version information
			String[] startTimeAndTokensCount = currentCheckout.substring(indexVersion).trim().split(",");
			String noOfTokens = null;
			String startDate = null;
			// When there are 3 entries separated by ',', the 3rd entry will have number of
			// tokens
			if (3 == startTimeAndTokensCount.length) {
				noOfTokens = startTimeAndTokensCount[2].trim().split(" ")[0];
				// Get start date
				// It lies after "start"
				startDate = startTimeAndTokensCount[1].trim();
				startDate = startDate.substring(startDate.indexOf("start ") + 6);
			} else { // Without a 3rd entry, 1 token is in use
				noOfTokens = "1";
				startDate = startTimeAndTokensCount[1].trim();
				// Get start date
				// It lies after "start" and before a "(" if there is one
				if (-1 != startDate.indexOf("(")) {
					startDate = startDate.substring(startDate.indexOf("start ") + 6, startDate.indexOf("(")).trim();
				} else {
					startDate = startDate.substring(startDate.indexOf("start ") + 6).trim();
				}
			}

			// Formatting date
			DateTimeFormatter dateFormatter = st_datetimeFormatBuilder.toFormatter();
			dateFormatter = dateFormatter
					.withLocale(new Locale(Locale.getDefault().getISO3Language(), Locale.getDefault().getISO3Country(),
							Locale.getDefault().getVariant()));
			LocalDateTime date = parseStartTime(dateFormatter.parse(startDate));
			// Stored as text such as "Monday, 04 March <year> 09:05", with names in the default
			// locale.
			startDate = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy HH:mm").format(date);

			// Construct
			Details tokenUsageDetails = new Details();
			tokenUsageDetails.setServer(serverName);
			tokenUsageDetails.setLicenseType("token");
			tokenUsageDetails.setProduct(feature);
			tokenUsageDetails.setUserName(username);
			tokenUsageDetails.setHostName(hostname);
			tokenUsageDetails.setDisplay(display);
			tokenUsageDetails.setNoOfLicenses(0);
			tokenUsageDetails.setNoOfTokens(Integer.valueOf(noOfTokens));
			tokenUsageDetails.setUsageStartTime(startDate);
			usageDetails.add(tokenUsageDetails);

			// Update summary details
			TokenUsageSummary summary = mapServerProductTokenUsage.get(serverName + "===" + feature);
			if (null == summary) {
				summary = new TokenUsageSummary();
				summary.setNoOfUsers(1);
				summary.setTokensInUse(Integer.valueOf(noOfTokens));
			} else {
				summary.setNoOfUsers(summary.getNoOfUsers() + 1);
				summary.setTokensInUse(summary.getNumberOfTokens() + Integer.valueOf(noOfTokens));
			}
			summary.setServer(serverName);
			summary.setProduct(feature);
			mapServerProductTokenUsage.put(serverName + "===" + feature, summary);

			// Check next line
			counter++;
			if (counter >= linesInOutput.size()) {
				break;
			}
			currentCheckout = linesInOutput.get(counter).trim();
		}
	}

	/*
	 * Parses the details logged with a checkout. They either use the #u# tag
	 * together with the #s# and #p#, #jazzrole# or #h# tags, or hold a feature or
	 * product optionally followed by a #u# tagged user name.
	 */
	private String[] parseCheckOutData(String loggedCheckOutData) {
		String[] arrInformation = { null, null };
		// Patterns go from most to least specific and must match the whole string. Result [0] is
		// the user and [1] the product; either may stay null. Product keys have spaces replaced by
		// '_' and fall back to "Unknown".
		Pattern patternCheckOutData = Pattern.compile("#u#(.*)#u##s#(.*)#s##p#(.*)#p##jazzrole#(.*)#jazzrole#");
		Matcher matcherCheckOutData = patternCheckOutData.matcher(loggedCheckOutData);

		// Obtain user, product and role from the first format
		if (matcherCheckOutData.matches()) {
			arrInformation[0] = matcherCheckOutData.group(1);
			arrInformation[1] = "TLSTOK_" + st_mapFeatureToProductName
					.getString(matcherCheckOutData.group(3).replaceAll(" ", "_"), "Unknown")
					+ " (" + matcherCheckOutData.group(4) + ")";
		} else {
			// Obtain user and product from the second format
			patternCheckOutData = Pattern.compile("#u#(.*)#u##s#(.*)#s##p#(.*)#p#");
			matcherCheckOutData = patternCheckOutData.matcher(loggedCheckOutData);
			if (matcherCheckOutData.matches()) {
				arrInformation[0] = matcherCheckOutData.group(1);
				String groupData = matcherCheckOutData.group(3);
				// Obtain feature and product
				if (groupData.contains("===")) {
					arrInformation[1] = "TLSTOK_" + st_mapFeatureToProductName
							.getString(groupData.split("===")[0].replaceAll(" ", "_"), "Unknown") + " ("
							+ groupData.split("===")[1] + ")";
				} else {
					arrInformation[1] = "TLSTOK_"
							+ st_mapFeatureToProductName.getString(groupData.replaceAll(" ", "_"), "Unknown");
				}

			} else {
				// Obtain the fact that there's username and nothing else
				patternCheckOutData = Pattern.compile("#u#(.*)#u##s#(.*)#s##h#(.*)#h#");
				matcherCheckOutData = patternCheckOutData.matcher(loggedCheckOutData);
				if (matcherCheckOutData.matches()) {
					arrInformation[0] = matcherCheckOutData.group(1);
				} else {
					// It must have been a simple case of username and feature or product
					patternCheckOutData = Pattern.compile("(.*)#u#(.*)#u#");
					matcherCheckOutData = patternCheckOutData.matcher(loggedCheckOutData);
					if (matcherCheckOutData.matches()) {
						arrInformation[0] = matcherCheckOutData.group(2);
						arrInformation[1] = st_mapFeatureToProductName
								.getString(matcherCheckOutData.group(1).replaceAll(" ", "_"), "Unknown");
					} else { // Only product or feature
						arrInformation[1] = st_mapFeatureToProductName
								.getString(loggedCheckOutData.replaceAll(" ", "_"), "Unknown");
					}
				}
			}
		}

		return arrInformation;
	}

	private void constructFloatingFeatureDetails(String serverName, List<String> linesInOutput) {
		List<String> featureIndicator = null;

		// Find the feature indicator line that contains "Users of "
		featureIndicator = linesInOutput.stream().filter(str -> str.trim().contains("Users of "))
				.filter(str -> !(str.trim().contains("Users of TLSTOK:"))).collect(Collectors.toList());

		// Start processing for each feature found
		for (String featureLine : featureIndicator) {
			// Obtain feature and find the product through it
			String feature = featureLine.substring(9);
			feature = feature.substring(0, feature.indexOf(":"));
			feature = st_mapFeatureToProductName.getString(feature.replaceAll(" ", "_"), "Unknown");

			// The in-use count is the "Total of" after ';'. A feature with none in use is skipped
			// entirely, so its issued total is not counted either.
			String noOfLicensesInUse = featureLine.substring(featureLine.indexOf(";") + 1);
			noOfLicensesInUse = noOfLicensesInUse.substring(noOfLicensesInUse.indexOf("Total of ") + 9);
			noOfLicensesInUse = noOfLicensesInUse.split(" ")[0];

			// Ignore line if number of licenses is 0
			if (0 == Integer.valueOf(noOfLicensesInUse)) {
				continue;
			}

			// Obtain total number of licenses
			String totalNoOfLicenses = null;
			totalNoOfLicenses = featureLine.substring(featureLine.indexOf("(Total of ") + 10);
			totalNoOfLicenses = totalNoOfLicenses.split(" ")[0];

			// Update summary details
			SummaryOfFloating summary = mapServerProductFloatingUsage.get(serverName + "===" + feature);
			if (null == summary) {
				summary = new SummaryOfFloating();
				summary.setTotalNoOfLicenses(Integer.valueOf(totalNoOfLicenses));
			} else {
				summary.setTotalNoOfLicenses(
						summary.getTotalNoOfLicenses() + Integer.valueOf(totalNoOfLicenses));
			}
			summary.setServer(serverName);
			summary.setProduct(feature);
			mapServerProductFloatingUsage.put(serverName + "===" + feature, summary);

			// Filter the outputs to get to details from the respective feature
			int index = linesInOutput.indexOf(featureLine) + 1;
			constructFloatingUsageDetails(serverName, feature, linesInOutput.subList(index, linesInOutput.size()));
		}
	}

	private void constructFloatingUsageDetails(String serverName, String feature, List<String> linesInOutput) {
		// Checkouts start four lines below the header, or five when the fourth line is blank. The
		// walk stops at a blank line or the end of the list.
		String currentCheckout = linesInOutput.get(4).trim();
		int counter = 4;
		/*
		 * Sometimes there is an additional empty line. If the line at offset 4 after
		 * the line containing "Users of" is empty, skip a line
		 */
		if (currentCheckout.isEmpty()) {
			currentCheckout = linesInOutput.get(5).trim();
			counter = 5;
		}
		while (!currentCheckout.isEmpty()) {
			// Find version number before which the checkout details are indicated
			int indexVersion = currentCheckout.indexOf("(v");

			// Parse data to get to the information through the user name
			String[] clientDetails = currentCheckout.substring(0, indexVersion).split(" ");

			// Obtain from the client details starting from the end
			// display, host name and user name
			String display = clientDetails[clientDetails.length - 2];
			String hostname = clientDetails[clientDetails.length - 3];
			String username = "";
			for (int loopCounter = 0; loopCounter <= clientDetails.length - 4; loopCounter++) {
				username += (clientDetails[loopCounter] + " ");
			}
			username = username.trim();

			// Number of licenses and usage start date time
			// Information starts after version information
			String[] startTimeAndTokensCount = currentCheckout.substring(indexVersion).trim().split(",");
			String noOfLicenses = null;
			String startDate = null;
			// When there are 3 entries separated by ',', the 3rd entry will have number of
			// licenses
			if (3 == startTimeAndTokensCount.length) {
				noOfLicenses = startTimeAndTokensCount[2].trim().split(" ")[0];
				// Get start date
				// It lies after "start"
				startDate = startTimeAndTokensCount[1].trim();
				startDate = startDate.substring(startDate.indexOf("start ") + 6);
			} else { // Without a 3rd entry, 1 license is in use
				noOfLicenses = "1";
				startDate = startTimeAndTokensCount[1].trim();
				// Get start date
				// It lies after "start" and before a "(" if there is one
				if (-1 != startDate.indexOf("(")) {
					startDate = startDate.substring(startDate.indexOf("start ") + 6, startDate.indexOf("(")).trim();
				} else {
					startDate = startDate.substring(startDate.indexOf("start ") + 6).trim();
				}
			}

			// Formatting date
			DateTimeFormatter dateFormatter = st_datetimeFormatBuilder.toFormatter();
			dateFormatter = dateFormatter
					.withLocale(new Locale(Locale.getDefault().getISO3Language(), Locale.getDefault().getISO3Country(),
							Locale.getDefault().getVariant()));
			LocalDateTime date = parseStartTime(dateFormatter.parse(startDate));
			startDate = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy HH:mm").format(date);

			// Construct
			Details floatingUsageDetails = new Details();
			floatingUsageDetails.setServer(serverName);
			floatingUsageDetails.setLicenseType("floating");
			floatingUsageDetails.setProduct(feature);
			floatingUsageDetails.setUserName(username);
			floatingUsageDetails.setHostName(hostname);
			floatingUsageDetails.setDisplay(display);
			floatingUsageDetails.setNoOfLicenses(Integer.valueOf(noOfLicenses));
			floatingUsageDetails.setNoOfTokens(-1);
			floatingUsageDetails.setUsageStartTime(startDate);
			usageDetails.add(floatingUsageDetails);

			// Update summary details
			SummaryOfFloating summary = mapServerProductFloatingUsage.get(serverName + "===" + feature);
			// Never null here, because constructFloatingFeatureDetails created this summary first.
			summary.setNoOfUsers(summary.getNoOfUsers() + 1);
			summary.setLicensesInUse(summary.getLicensesInUse() + Integer.valueOf(noOfLicenses));
			mapServerProductFloatingUsage.put(serverName + "===" + feature, summary);

			// Check next line
			counter++;
			if (counter >= linesInOutput.size()) {
				break;
			}
			currentCheckout = linesInOutput.get(counter).trim();
		}
	}

	/**
	 * The start lies in this year, or in the year before when the day name doesn't fall on that
	 * date this year, e.g. a checkout of late December listed in January.
	 */
	private static LocalDateTime parseStartTime(TemporalAccessor startTime) {
		LocalDateTime date = MonthDay.from(startTime).atYear(Year.now().getValue()).atTime(LocalTime.from(startTime));
		return DayOfWeek.from(startTime) == date.getDayOfWeek() ? date : date.minusYears(1);
	}

	/**
	 * Keys in featureToProduct.properties are feature names with spaces written as '_'. If loading
	 * fails, the error is logged and the map stays empty, so every lookup gives "Unknown".
	 */
	private static void loadProperties() {
		try {
			Parameters params = new Parameters();
			String filePath = GenericUtilities.st_AgentHomePath + File.separator + "conf" + File.separator
					+ "featureToProduct" + ".properties";
			FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(
					PropertiesConfiguration.class).configure(params.properties()
							.setFile(Paths.get(filePath).normalize().toFile()).setEncoding("UTF-8"));
			st_mapFeatureToProductName.copy(builder.getConfiguration());
		} catch (Exception ex) {
			st_logger.error(ex.getMessage());
			st_logger.error(ex.getStackTrace());
		}
	}

	/**
	 * Returns the internal list itself; the summaries below are returned as new lists.
	 */
	public List<Details> getDetails() {
		return usageDetails;
	}

	public List<TokenFeature> getTokenFeature() {
		return tokenFeature;
	}

	public List<TokenUsageSummary> getTokenUsageSummary() {
		return new ArrayList<TokenUsageSummary>(mapServerProductTokenUsage.values());
	}

	public List<SummaryOfFloating> getSummaryOfFloating() {
		return new ArrayList<SummaryOfFloating>(mapServerProductFloatingUsage.values());
	}

	/**
	 * Uses the same lazy load as the constructor, so the map can be read without creating a
	 * parser.
	 */
	public static MapConfiguration getFeatureToProductNameMap() {
		if (null == st_mapFeatureToProductName) {
			st_mapFeatureToProductName = new MapConfiguration(new HashMap<String, String>());
			loadProperties();
		}

		return st_mapFeatureToProductName;
	}

	private List<TokenFeature> tokenFeature = new ArrayList<TokenFeature>();
	private List<Details> usageDetails = new ArrayList<Details>();
	private Map<String, TokenUsageSummary> mapServerProductTokenUsage = new HashMap<String, TokenUsageSummary>();
	private Map<String, SummaryOfFloating> mapServerProductFloatingUsage = new HashMap<String, SummaryOfFloating>();
	private static MapConfiguration st_mapFeatureToProductName = null;
	private static DateTimeFormatterBuilder st_datetimeFormatBuilder = null;
	private static final Logger st_logger = LogManager.getLogger(LMSTATParser.class);
}
