/*
 * Writes a floating-license log, registers the agent, and checks the first activities, peak and
 * user-host chunks. It then restarts the agent and reads back, through the restarted class loader,
 * the checkout still open and the next log line to convert. Each row holds the client URL, the
 * start and end times, the calid, the user and the action. Only the host part of the URL is kept
 * in the records.
 */
package com.ibm.icl.converter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icl.TestAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The ELM floating license log converted after the reporting server adds the agent, and its open
 * checkouts kept across a restart. The log starts three hours ago.
 */
class ELMFloatingConversionTest {
	static final Path CONVERSION = TestAgent.HOME.resolve("Data/Reporting/Conversion");
	static final ZonedDateTime HOUR = TestAgent.hoursAgo(3);
	static final String EWM = "IBM Engineering Workflow Management";

	static String at(int hours, int minutes) {
		return HOUR.plusHours(hours).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
	}

	/**
	 * The two dashes fill the fifth and seventh of the eight comma-separated columns.
	 */
	static String line(String client, String start, String end, String calId, String user, String action) {
		return String.join(",", client, start, end, calId, "-", user, "-", action);
	}

	@Test
	void addedServerHasItsLogConvertedAndOpenCheckoutsSurviveARestart() throws Exception {
		TestAgent.start("ELM_FLOATING");
		Path log = TestAgent.LKS.resolve("logs/lks_agent.log");
		Files.write(log, Arrays.asList("client,start,end,calid,-,user,-,action",
				line("https://client1.example.com:9443/ccm", at(0, 5), at(1, 5), "com.ibm.team.rtc.developer", "alice", "checkout"),
				line("https://client2.example.com/ccm", at(0, 10), at(1, 10), "com.ibm.team.rtc.developer", "bob", "checkout"),
				line("https://client1.example.com:9443/ccm", at(0, 5), at(0, 35), "com.ibm.team.rtc.developer", "alice", "checkin"),
				line("https://client2.example.com/ccm", at(0, 10), at(1, 20), "com.ibm.team.rtc.developer", "bob", "checkin"),
				line("https://client3.example.com/qm", at(1, 30), at(2, 30), "com.ibm.rqm.tester", "carol", "checkout")));

		// The reply to the Add request carries the path of the log it reads, so a wrong path fails
		// here before any conversion.
		assertEquals("=== === ===" + log + "===true",
				TestAgent.art("/art/communication/GetServerStatus", "RequestType=Add;;;AgentType=ELM_FLOATING;;;Hostname=agenthost"));

		JsonNode activities = TestAgent.read(TestAgent.await(CONVERSION.resolve("Activities_0.json"), 150));
		String hour1 = HOUR.plusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));
		String hour2 = HOUR.plusHours(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));
		// A checkin's end time closes its checkout, and hours split at hour boundaries: alice from
		// 0:05 to 0:35 gives 0.5. Bob from 0:10 to 1:20 gives 50 minutes, 0.8333, in the first
		// hour and 20 minutes, 0.3333, in the second. Carol checks out at 1:30 with no checkin and
		// counts 0.5 up to the end of the second hour.
		String[] expected = { hour1 + " alice client1.example.com JAZZ_FLOATING_" + EWM + " Developer 0.5",
				hour1 + " bob client2.example.com JAZZ_FLOATING_" + EWM + " Developer 0.8333",
				hour2 + " carol client3.example.com JAZZ_FLOATING_IBM Engineering Test Management Tester 0.5",
				hour2 + " bob client2.example.com JAZZ_FLOATING_" + EWM + " Developer 0.3333" };
		assertEquals(expected.length, activities.size());
		for (int index = 0; index < expected.length; index++) {
			JsonNode activity = activities.get(index);
			assertEquals("ELM_FLOATING", activity.get("Type").asText());
			assertEquals(activity.get("LicenseHours"), activity.get("ProductUsageHours"));
			assertEquals(expected[index], String.join(" ", activity.get("Time").asText(), activity.get("Username").asText(),
					activity.get("Host").asText(), activity.get("Feature").asText(), activity.get("ELMRoleName").asText(),
					activity.get("LicenseHours").asText()));
		}
		JsonNode peaks = TestAgent.read(CONVERSION.resolve("PeakUsage_0.json"));
		// Two first-hour peak records are expected, one for the Developer role and one whose
		// ELMRoleName is the string null, each at 2 from the overlapping alice and bob checkouts.
		assertEquals(TestAgent.json("[{\"Time\":\"" + hour1 + "\",\"Feature\":\"JAZZ_FLOATING_" + EWM + "\",\"Product\":\"" + EWM + "\","
				+ "\"ELMRoleName\":\"Developer\",\"Type\":\"ELM_FLOATING\",\"Peak\":2,\"Denial\":0},{\"Time\":\"" + hour1 + "\","
				+ "\"Feature\":\"JAZZ_FLOATING_" + EWM + "\",\"Product\":\"" + EWM + "\",\"ELMRoleName\":\"null\",\"Type\":\"ELM_FLOATING\","
				+ "\"Peak\":2,\"Denial\":0}]"), TestAgent.json("[" + peaks.get(0) + "," + peaks.get(1) + "]"));
		assertEquals(3, TestAgent.read(CONVERSION.resolve("UserHost_0.json")).size());

		// After the restart only carol's checkout is still open, and the next line number is 6,
		// the number of lines in the log with its header.
		ClassLoader agent = TestAgent.restart();
		Map<?, ?> open = (Map<?, ?>) TestAgent.call(agent, "com.ibm.icl.converter.core.ELMFloatingDataConverter", "getProcessedActivities");
		assertEquals("[JAZZ_FLOATING_IBM Engineering Test Management_carol]", open.keySet().toString());
		assertEquals(6L, TestAgent.call(agent, "com.ibm.icl.converter.data.Server", "getNextConversionLineNumber"));
	}
}
