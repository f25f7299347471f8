/*
 * Calls LKSDataConverter directly on small hand-built logs, one rule per test, and inspects the
 * records gathered by the DataConversionManager singleton. The class setup starts an agent with
 * feature-to-product names. It then parses a license file giving 10 tokens and 15 ibmrsa licenses,
 * which the token and peak rules count against.
 */
package com.ibm.icl.converter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.icl.TestAgent;
import com.ibm.icl.lks.licenses.LicenseManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hourly rules of the LKS usage conversion, each on a log of its own that the converter gets
 * as the conversion handler hands it a first batch of lines, with no LMSTAT snapshot.
 */
class LKSConversionRulesTest {
	static final ZonedDateTime HOUR = TestAgent.hoursAgo(4);
	/** user, process id, linger seconds, licenses, denial text */
	static final String RSA = "ibmrsa,%s,host,{1 /dev/pts/1 %d},%d sec,dup=0,%d licenses,%s[rsa]";
	/** user, process id, tokens */
	static final String TOKENS = "TLSTOK,%s,host,{1 /dev/pts/1 %d},0 sec,dup=0,%d licenses,[#u#%1$s#u##s#srv#s##p#ELM Product#p#]";

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start("LKS", "ibmrsa=Software Architect", "ELM_Product=ELM Product");
		Files.write(TestAgent.LKS.resolve("license.dat"), ("SERVER lkshost ANY 27000\nVENDOR ibmratl\n"
				+ "INCREMENT TLSTOK ibmratl 1.0 31-dec-2030 10 ISSUED=15-jan-2025 SIGN=A\n"
				+ "INCREMENT ibmrsa ibmratl 8.0 31-dec-2030 15 ISSUED=15-jan-2025 SIGN=B\n").getBytes(StandardCharsets.UTF_8));
		new LicenseManager(null, null, TestAgent.LKS.resolve("license.dat").toString()).parseLicenses();
	}

	static String at(ZonedDateTime hour, int hours, int minutes, String activity, String details, Object... values) {
		return hour.plusHours(hours).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("d-M-yyyy H:m:s")) + "," + activity + ","
				+ String.format(details, values);
	}

	static String hour(int hours) {
		return HOUR.plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));
	}

	/** Converts the lines with nothing open before them and returns what the converter answers. */
	static int convert(ZonedDateTime lastCycleEnd, String... lines) {
		// The processed activities and denials are static maps, and the manager's lists are shared
		// by every test, so all of them are reset first; otherwise records from an earlier test
		// would leak into this one's checks.
		LKSDataConverter.setProcessedActivities(new HashMap<>());
		LKSDataConverter.setProcessedDenials(new HashMap<>());
		DataConversionManager.getInstance().getListOfActivities().clear();
		DataConversionManager.getInstance().getListOfPeakUsages().clear();
		DataConversionManager.getInstance().getListOfDenials().clear();
		LKSDataConverter converter = new LKSDataConverter();
		converter.setTimeOfLastConversionCycle(lastCycleEnd);
		return converter.processActivities(new ArrayList<>(Arrays.asList(lines)));
	}

	/** "<hour> <user> <license hours>" of each usage record */
	static List<String> usages() {
		return DataConversionManager.getInstance().getListOfActivities().stream()
				.map(usage -> usage.getTime() + " " + usage.getUsername() + " " + usage.getLicenseHours()).collect(Collectors.toList());
	}

	/** "<hour> <feature> <peak>" of each peak record */
	static List<String> peaks() {
		return DataConversionManager.getInstance().getListOfPeakUsages().stream()
				.map(peak -> peak.getTime() + " " + peak.getFeature() + " " + peak.getPeak()).collect(Collectors.toList());
	}

	@Test
	void repeatedCheckoutsWithoutDuplicateGroupingAddUpTheirLicenses() {
		// Process ids 1 and 2 make these two separate checkouts. The expected 3.0 is 1 + 2
		// licenses over the whole first hour, not 1.0 + 2 × 0.5, so the licenses of the second
		// checkout are added to those of the first.
		convert(null, at(HOUR, 0, 0, "OUT", RSA, "alice", 1, 0, 1, ""), at(HOUR, 0, 30, "OUT", RSA, "alice", 2, 0, 2, ""));
		assertTrue(usages().contains(hour(1) + " alice 3.0"), usages().toString());
	}

	@Test
	void tokenCheckoutBeyondTheTokensLeftLeavesTheRunningTotal() {
		// Ann returns her 6 tokens before the others check out, so all 10 are free again.
		convert(null, at(HOUR, 0, 0, "OUT", TOKENS, "ann", 1, 6), at(HOUR, 0, 10, "IN", TOKENS, "ann", 1, 6),
				at(HOUR, 0, 20, "OUT", TOKENS, "ben", 2, 5), at(HOUR, 0, 30, "OUT", TOKENS, "cid", 3, 8),
				at(HOUR, 0, 40, "OUT", TOKENS, "dee", 4, 4));
		// ben's 5 and dee's 4 of the 10 tokens; cid's 8 didn't fit
		assertTrue(peaks().contains(hour(1) + " TLSTOK 9"), peaks().toString());
	}

	@Test
	void lineAnHourOrMoreAfterTheWindowCountsInItsOwnHour() {
		convert(null, at(HOUR, 0, 5, "OUT", RSA, "eve", 1, 0, 1, ""), at(HOUR, 2, 30, "OUT", RSA, "fay", 2, 0, 1, ""));
		// Eve, open from 0:05, counts in the first and second hours, and fay, checked out at 2:30,
		// joins her in the third, giving peaks 1, 1, 2. The string compare works because the hour
		// format sorts like time, and the ibmrsa filter drops the token records.
		assertEquals(Arrays.asList(hour(1) + " ibmrsa 1", hour(2) + " ibmrsa 1", hour(3) + " ibmrsa 2"),
				peaks().stream().filter(peak -> peak.contains(" ibmrsa ") && peak.compareTo(hour(4)) < 0).collect(Collectors.toList()));
	}

	@Test
	void denialsOfAnHourWithNothingOpenAreReportedInThatHour() {
		// Gus is denied while nothing is checked out, and hal's checkout moves conversion past
		// that hour; the denial must still be stamped with the first hour.
		convert(null, at(HOUR, 0, 10, "DENIED", RSA, "gus", 1, 0, 1, "<License denied. -4 error code.>,"),
				at(HOUR, 1, 20, "OUT", RSA, "hal", 2, 0, 1, ""));
		assertEquals(Arrays.asList(hour(1) + " gus"), DataConversionManager.getInstance().getListOfDenials().stream()
				.map(denial -> denial.getTime() + " " + denial.getUsername()).collect(Collectors.toList()));
	}

	@Test
	void lingeringCheckoutRenewedLateIsKeptByItsEnd() {
		// Each ivy line lingers 600 seconds; her second checkout comes late in the third hour, and
		// a usage stamped with that hour must still exist once kay's line has moved conversion
		// past it.
		convert(null, at(HOUR, 0, 5, "OUT", RSA, "ivy", 1, 600, 1, ""), at(HOUR, 1, 10, "OUT", RSA, "jon", 2, 0, 1, ""),
				at(HOUR, 2, 50, "OUT", RSA, "ivy", 3, 600, 1, ""), at(HOUR, 3, 10, "OUT", RSA, "kay", 4, 0, 1, ""));
		assertTrue(usages().stream().anyMatch(usage -> usage.startsWith(hour(3) + " ivy ")), usages().toString());
	}

	@Test
	void linesOfTheUnfinishedHourAfterAnIdleLogWaitForTheHourToEnd() {
		ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS);
		// The only line lies in the hour now running, so nothing is converted and 0 comes back,
		// while the last cycle time moves from five hours back to the start of this hour; a new
		// converter reads it, so the time is kept outside the instance.
		assertEquals(0, convert(now.minusHours(5), at(now, 0, 0, "OUT", RSA, "lee", 1, 0, 1, "")));
		assertEquals(now.toInstant(), new LKSDataConverter().getTimeOfLastConversionCycle().toInstant());
	}
}
