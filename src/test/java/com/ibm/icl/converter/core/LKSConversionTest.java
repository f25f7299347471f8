/*
 * Runs the LKS path end to end. The class setup starts an agent and a license server, then plants
 * an LMSTAT snapshot and an eleven-line report log. Three ordered tests then register the agent
 * and check the converted chunks, fetch those chunks over the art endpoint, and restart the agent
 * to check the saved checkpoint. The tests share the agent and the files on disk, so the order
 * annotation is required.
 */
package com.ibm.icl.converter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icl.TestAgent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The LKS report log converted into hourly chunks after the reporting server adds the agent, the
 * chunks fetched, and the checkpoint across a restart. The log starts three hours ago, so every
 * hour in it has ended.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LKSConversionTest {
	static final Path CONVERSION = TestAgent.HOME.resolve("Data/Reporting/Conversion");
	static final ZonedDateTime HOUR = TestAgent.hoursAgo(3);
	/**
	 * The ibmrsa template takes user, host, display, process id and licenses; TOKENS adds a denial
	 * text before its tag and reuses the user inside the tag through %1$s.
	 */
	static final String RSA = "ibmrsa,%s,%s,{1 %s %d},0 sec,dup=0,%d licenses,[rsa]";
	static final String TOKENS = "TLSTOK,%s,%s,{1 /dev/pts/1 %d},0 sec,dup=0,%d licenses,%s[#u#%1$s#u##s#srv#s##p#ELM Product#p#]";

	static String at(int hours, int minutes, String activity, String details, Object... values) {
		return HOUR.plusHours(hours).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("d-M-yyyy H:m:s")) + "," + activity + ","
				+ String.format(details, values);
	}

	static String hour(int hours) {
		return HOUR.plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));
	}

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start("LKS", "ibmrsa=Software Architect", "ELM_Product=ELM Product");
		TestAgent.startLicenseServer("SERVER lkshost ANY 27000\nVENDOR ibmratl\n"
				+ "INCREMENT TLSTOK ibmratl 1.0 31-dec-2030 100 ISSUED=15-jan-2025 SIGN=A\n"
				+ "INCREMENT ibmrsa ibmratl 8.0 31-dec-2030 15 ISSUED=15-jan-2025 SIGN=B\n");
		// The LMSTAT snapshot at the end of the second hour lists frank's checkout but not erin's
		Files.write(TestAgent.HOME.resolve("Data/Reporting/LMSTAT/" + HOUR.plusHours(2).withZoneSameInstant(ZoneId.of("UTC"))
				.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH-mm")) + ".json"), Arrays.asList("[{\"UserName\":\"frank\","
				+ "\"HostName\":\"host6\",\"Display\":\"/dev/pts/6\",\"Product\":\"Software Architect\",\"LicenseType\":\"floating\"}]"));
		// Erin, frank and carol never get an IN line; the snapshot ends erin's checkout, leaving
		// frank's and carol's open for the restart test.
		Files.write(TestAgent.LKS.resolve("logs/lks_agent.log"), Arrays.asList(
				at(0, 0, "START", "license server lkshost"),
				at(0, 5, "OUT", RSA, "alice", "host1", "/dev/pts/1", 4321, 1),
				at(0, 10, "OUT", RSA, "bob", "host2", ":0", 4322, 2),
				at(0, 20, "OUT", TOKENS, "alice", "host1", 4323, 5, ""),
				at(0, 25, "DENIED", TOKENS, "dan", "host5", 999, 2, "<License denied. -4 error code.>,"),
				at(0, 35, "IN", RSA, "alice", "host1", "/dev/pts/1", 4321, 1),
				at(1, 15, "IN", RSA, "bob", "host2", ":0", 4322, 2),
				at(1, 40, "OUT", RSA, "erin", "host5", "/dev/pts/5", 4325, 1),
				at(1, 45, "OUT", RSA, "frank", "host6", "/dev/pts/6", 4326, 1),
				at(1, 50, "IN", TOKENS, "alice", "host1", 4323, 5, ""),
				at(2, 30, "OUT", RSA, "carol", "host3", "/dev/pts/3", 4324, 1)));
	}

	@Test
	@Order(1)
	void addedServerHasItsLogConvertedIntoHourlyChunks() throws Exception {
		// Registering the agent with the reporting server is what starts conversion; the test then
		// waits for the first activities chunk.
		TestAgent.art("/art/communication/GetServerStatus", "RequestType=Add;;;AgentType=LKS;;;Hostname=agenthost");

		JsonNode activities = TestAgent.read(TestAgent.await(CONVERSION.resolve("Activities_0.json"), 150));
		// Users appear once each in the order of their first checkout, and dan, who was only
		// denied, is not among them.
		assertEquals(TestAgent.json("[{\"User\":\"alice\",\"Host\":\"host1\"},{\"User\":\"bob\",\"Host\":\"host2\"},{\"User\":\"erin\",\"Host\":\"host5\"},"
				+ "{\"User\":\"frank\",\"Host\":\"host6\"},{\"User\":\"carol\",\"Host\":\"host3\"}]"),
				TestAgent.read(CONVERSION.resolve("UserHost_0.json")));
		// The last two fields are license hours and product hours; product hours are the time held
		// within the hour, and license hours multiply that by the licenses. Bob's 2 licenses held
		// 50 minutes give 0.8333 and 1.6666, then 15 minutes give 0.25 and 0.5; alice's 5 tokens
		// held 40 and then 50 minutes give 3.3335 and 4.1665.
		String[] expected = { hour(1) + " alice ibmrsa Software Architect LKS_FLOATING 0.5 0.5",
				hour(1) + " bob ibmrsa Software Architect LKS_FLOATING 1.6666 0.8333",
				hour(1) + " alice TLSTOK_ELM Product ELM Product TOKENS 3.3335 0.6667",
				hour(2) + " bob ibmrsa Software Architect LKS_FLOATING 0.5 0.25",
				hour(2) + " alice TLSTOK_ELM Product ELM Product TOKENS 4.1665 0.8333",
				hour(2) + " erin ibmrsa Software Architect LKS_FLOATING 0.3333 0.3333",
				hour(2) + " frank ibmrsa Software Architect LKS_FLOATING 0.25 0.25",
				// erin's checkout is no longer in the snapshot, so it ended with the second hour
				hour(3) + " frank ibmrsa Software Architect LKS_FLOATING 1.0 1.0",
				hour(3) + " carol ibmrsa Software Architect LKS_FLOATING 0.5 0.5" };
		for (int index = 0; index < expected.length; index++) {
			JsonNode activity = activities.get(index);
			assertEquals(expected[index], String.join(" ", activity.get("Time").asText(), activity.get("Username").asText(),
					activity.get("Feature").asText(), activity.get("Product").asText(), activity.get("Type").asText(),
					activity.get("LicenseHours").asText(), activity.get("ProductUsageHours").asText()));
		}

		assertTrue(new String(Files.readAllBytes(CONVERSION.resolve("DefunctActivities.json")), StandardCharsets.UTF_8).contains("User :- erin;"));

		JsonNode peaks = TestAgent.read(CONVERSION.resolve("PeakUsage_0.json"));
		// First-hour peaks are 3 ibmrsa licenses while alice's 1 and bob's 2 overlap from 0:10 to
		// 0:35, and 5 tokens, counted both under the product feature and under the bare TLSTOK
		// feature, whose record has Type -1 and a JSON null role.
		assertEquals(TestAgent.json("[{\"Time\":\"" + hour(1) + "\",\"Feature\":\"ibmrsa\",\"Product\":\"Software Architect\",\"ELMRoleName\":\"null\","
				+ "\"Type\":\"LKS_FLOATING\",\"Peak\":3,\"Denial\":0},{\"Time\":\"" + hour(1) + "\",\"Feature\":\"TLSTOK_ELM Product\","
				+ "\"Product\":\"ELM Product\",\"ELMRoleName\":\"null\",\"Type\":\"TOKENS\",\"Peak\":5,\"Denial\":0},{\"Time\":\"" + hour(1)
				+ "\",\"Feature\":\"TLSTOK\",\"Product\":\"Tokens\",\"ELMRoleName\":null,\"Type\":\"-1\",\"Peak\":5,\"Denial\":0}]"),
				TestAgent.json(Arrays.toString(new JsonNode[] { peaks.get(0), peaks.get(1), peaks.get(2) })));

		JsonNode denial = TestAgent.read(CONVERSION.resolve("Denials_0.json")).get(0);
		// Dan's denial keeps its reason code, the 2 licenses asked for and 1 attempt.
		assertEquals("dan TLSTOK_ELM Product TOKENS -4 2 1", String.join(" ", denial.get("Username").asText(), denial.get("Feature").asText(),
				denial.get("Type").asText(), denial.get("Reason").asText(), denial.get("Licenses").asText(), denial.get("Attempts").asText()));
	}

	@Test
	@Order(2)
	void convertedChunksAreFetchedInTurn() throws Exception {
		// The SERVER fetch returns escaped JSON text holding the host given at registration.
		assertTrue(TestAgent.art("/art/communication/FetchConvertedData", "Type=SERVER").contains("\\\"Host\\\":\\\"agenthost\\\""));
		// The licenses changed since the last fetch, so they come first
		String licenses = TestAgent.art("/art/communication/FetchConvertedData", "Type=USERHOST_0");
		assertTrue(licenses.startsWith("LICENSES===["), licenses);
		assertEquals(TestAgent.read(CONVERSION.resolve("Licenses.json")), TestAgent.json(TestAgent.art("/art/communication/FetchConvertedData", "Type=LICENSES")));

		// Chunk 0 of each kind comes back as its file prefixed with 1===, and chunk 1, which was
		// never written, comes back empty.
		String[][] chunks = { { "USERHOST", "UserHost" }, { "ACTIVITY", "Activities" }, { "PEAKUSAGE", "PeakUsage" }, { "DENIAL", "Denials" } };
		for (String[] chunk : chunks) {
			assertEquals("1===" + new String(Files.readAllBytes(CONVERSION.resolve(chunk[1] + "_0.json")), StandardCharsets.UTF_8),
					TestAgent.art("/art/communication/FetchConvertedData", "Type=" + chunk[0] + "_0"));
			assertEquals("", TestAgent.art("/art/communication/FetchConvertedData", "Type=" + chunk[0] + "_1"));
		}
	}

	@Test
	@Order(3)
	void restartRestoresTheCheckpointAndResumesWithoutConvertingLinesAgain() throws Exception {
		// The restart gives the agent a new class loader, so its state is read through calls made
		// against that loader.
		ClassLoader agent = TestAgent.restart();
		String server = "com.ibm.icl.converter.data.Server";
		assertEquals("agenthost", TestAgent.call(agent, server, "getHost"));
		// The next line to convert is 11, the number of lines in the log, so no line is converted
		// twice.
		assertEquals(11L, TestAgent.call(agent, server, "getNextConversionLineNumber"));
		assertEquals(1, TestAgent.call(agent, "com.ibm.icl.converter.core.DataConversionManager", "getSerialNumber", "ACTIVITY"));
		assertEquals(5, ((Map<?, ?>) TestAgent.call(agent, "com.ibm.icl.lks.licenses.LicenseFileParser", "getUniqueLicenses")).size());
		Map<?, ?> open = (Map<?, ?>) TestAgent.call(agent, "com.ibm.icl.converter.core.LKSDataConverter", "getProcessedActivities");
		// Keys hold feature and user before the =!=!=! separator; only carol's and frank's
		// checkouts remain open.
		assertEquals("[ibmrsa===carol, ibmrsa===frank]", open.keySet().stream().map(key -> key.toString().split("=!=!=!")[0]).sorted()
				.collect(Collectors.toList()).toString());
		assertEquals(true, TestAgent.call(agent, "com.ibm.icl.converter.core.DataConversionManager", "getConversionStartStatus"));

		// The resumed conversion runs a minute after the start and rewrites the checkpoint
		long checkpoint = Files.getLastModifiedTime(CONVERSION.resolve("Server.json")).toMillis();
		// Polls every 100 ms, for at most 1500 rounds, until the checkpoint's modified time
		// changes.
		for (int wait = 0; wait < 1500 && checkpoint == Files.getLastModifiedTime(CONVERSION.resolve("Server.json")).toMillis(); wait++) {
			Thread.sleep(100);
		}
		assertTrue(checkpoint < Files.getLastModifiedTime(CONVERSION.resolve("Server.json")).toMillis());
		// The rewrite produces no second activities chunk and leaves the next line unchanged,
		// because the log has no lines beyond those already converted.
		assertFalse(Files.exists(CONVERSION.resolve("Activities_1.json")));
		assertEquals(11L, TestAgent.call(agent, server, "getNextConversionLineNumber"));
	}
}
