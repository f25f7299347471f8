/*
 * Tests the reporting server's /art calls against one agent, started once for the class with two
 * product mappings and a license server holding two license lines and four checkouts. Each call
 * goes through TestAgent.art, which sends Username and Password as request parameters. Tests that
 * alter the license file or the agent configuration put them back before they end, so the rest of
 * the class sees the same setup. Only the reset test carries an Order, and Integer.MAX_VALUE
 * places it after all the others; it must stay last because it shuts down the scheduled tasks.
 */
package com.ibm.icl.art.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icl.TestAgent;
import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The reporting server's calls that read the license server: its status, which registers the
 * agent and starts license conversion, and its statistics; and the agent's own LMSTAT collection.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerStatusTest {
	/**
	 * The SERVER line's port 27000 comes back in the status answer. The TLSTOK line's 100 tokens
	 * and the ibmrsa line's 15 licenses are the totals in the statistics summaries.
	 */
	static final String LICENSES = "SERVER lkshost ANY 27000\nVENDOR ibmratl\n"
			+ "INCREMENT ibmrsa ibmratl 8.0 31-dec-2030 15 ISSUED=15-jan-2025 SIGN=B\n"
			+ "INCREMENT TLSTOK ibmratl 1.0 31-dec-2030 100 ISSUED=15-jan-2025 SIGN=A\n";
	/**
	 * The Add request writes Server.json here, and the background conversion writes Licenses.json
	 * and LicensesForDisplay.json here.
	 */
	static final Path CONVERSION = TestAgent.HOME.resolve("Data/Reporting/Conversion");

	@BeforeAll
	static void start() throws Exception {
		// These lines are appended to featureToProduct.properties. The ibmrsa mapping gives the
		// product name that SummaryOfFloating shows.
		TestAgent.start("LKS", "ibmrsa=Software Architect", "ELM_Product=ELM Product");
		// The two token checkouts of 5 and 3 give 8 tokens in use, and the two ibmrsa checkouts of
		// 1 and 2 give 3 licenses in use by 2 users. The second token checkout carries a Viewer
		// role in its data.
		TestAgent.startLicenseServer(LICENSES,
				TestAgent.checkout("TLSTOK", "alice", "host1", 5, "#u#alice#u##s#srv#s##p#ELM Product#p#"),
				TestAgent.checkout("TLSTOK", "carol", "host3", 3, "#u#carol#u##s#srv#s##p#ELM Product#p##jazzrole#Viewer#jazzrole#"),
				TestAgent.checkout("ibmrsa", "bob", "host2", 1, "rsa"),
				// dave's checkout started a year ago; lmstat lists its start without the year
				String.join(" ", "ibmrsa", "dave", "host4", "/dev/pts/1", "2",
						LocalDateTime.now().minusYears(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")), "rsa"));
	}

	@Test
	void addRegistersTheServerAndConvertsItsLicenses() throws Exception {
		Path licenseFile = TestAgent.LKS.resolve("license.dat");
		// The answer joins five fields with "===": the status, the port, the license file path,
		// the agent log path and a flag.
		assertEquals("Running===27000===" + licenseFile + "===" + TestAgent.LKS.resolve("logs/lks_agent.log") + "===true",
				TestAgent.art("/art/communication/GetServerStatus", "RequestType=Add;;;AgentType=LKS;;;Hostname=agenthost"));
		// The host is stored as JSON inside a JSON string on the first line, so the quotes around
		// it appear escaped.
		assertTrue(Files.readAllLines(CONVERSION.resolve("Server.json")).get(0).contains("\\\"Host\\\":\\\"agenthost\\\""));

		// The conversion runs in the background after the Add, so the test waits up to 10 seconds
		// for the file.
		JsonNode converted = TestAgent.read(TestAgent.await(CONVERSION.resolve("Licenses.json"), 10));
		assertEquals(5, converted.size());
		// The file for display holds the same content as the converted licenses.
		assertEquals(converted, TestAgent.read(CONVERSION.resolve("LicensesForDisplay.json")));

		// The host was just registered as an LKS agent, so the same host asking with another agent
		// type is refused.
		assertEquals("Mismatch", TestAgent.art("/art/communication/GetServerStatus", "RequestType=Add;;;AgentType=ELM_FLOATING;;;Hostname=agenthost"));
	}

	@Test
	void licenseFileWithoutServerOrVendorAnswersLicensesMissing() throws Exception {
		Path licenseFile = TestAgent.LKS.resolve("license.dat");
		byte[] licenses = Files.readAllBytes(licenseFile);
		// The license file is left without SERVER and VENDOR lines. The original bytes are written
		// back right after the check.
		Files.write(licenseFile, "INCREMENT ibmrsa ibmratl 8.0 31-dec-2030 15 SIGN=B\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("LicensesMissing", TestAgent.art("/art/communication/GetServerStatus", "RequestType=Refresh;;;AgentType=LKS;;;Hostname=agenthost"));
		Files.write(licenseFile, licenses);

		// With no license file location configured, the answer changes to LicenseFileMissing. The
		// property is set back so that later tests find the file.
		ApplicationContextLoaderListener.getAgentConfiguration().clearProperty("LICENSE_FILES_LOCATION");
		assertEquals("LicenseFileMissing", TestAgent.art("/art/communication/GetServerStatus", "RequestType=Refresh;;;AgentType=LKS;;;Hostname=agenthost"));
		ApplicationContextLoaderListener.getAgentConfiguration().setProperty("LICENSE_FILES_LOCATION", licenseFile.toString());
	}

	@Test
	void wrongPasswordIsUnauthorized() throws Exception {
		// Three refusals follow: a Basic header with a wrong password, a wrong password given as
		// parameters, and an unknown user. Each must get 401.
		String basic = Base64.getEncoder().encodeToString((TestAgent.USER + ":wrong").getBytes(StandardCharsets.UTF_8));
		TestAgent.mvc.perform(post("/art/communication/GetServerStatistics").header("Authorization", "Basic " + basic)
				.param("Payload", "ServerName=agenthost")).andExpect(status().isUnauthorized());
		TestAgent.mvc.perform(post("/art/communication/GetServerStatistics").param("Username", TestAgent.USER).param("Password", "wrong")
				.param("Payload", "ServerName=agenthost")).andExpect(status().isUnauthorized());
		TestAgent.mvc.perform(post("/art/communication/GetServerStatistics").param("Username", "nobody").param("Password", TestAgent.PASSWORD)
				.param("Payload", "ServerName=agenthost")).andExpect(status().isUnauthorized());
	}

	@Test
	void statisticsSummariseTheCurrentCheckouts() throws Exception {
		JsonNode statistics = TestAgent.json(TestAgent.art("/art/communication/GetServerStatistics", "ServerName=agenthost"));
		// There is one detail per checkout, listed in the order the checkouts were written, so
		// index 3 is the checkout started a year ago.
		assertEquals(4, statistics.get("Details").size());
		JsonNode alice = statistics.get("Details").get(0);
		assertEquals("alice", alice.get("UserName").asText());
		assertEquals("host1", alice.get("HostName").asText());
		assertEquals("/dev/pts/1", alice.get("Display").asText());
		// The product joins the feature with the product named in the checkout data's #p# field,
		// using "_".
		assertEquals("TLSTOK_ELM Product", alice.get("Product").asText());
		assertEquals(5, alice.get("NumberOfTokens").asInt());
		// The second token checkout's role is added to its product in parentheses.
		assertEquals("TLSTOK_ELM Product (Viewer)", statistics.get("Details").get(1).get("Product").asText());
		JsonNode dave = statistics.get("Details").get(3);
		assertEquals("dave", dave.get("UserName").asText());
		// Only the previous year, surrounded by spaces, is checked, so the rest of the time format
		// can change freely.
		assertTrue(dave.get("UsageStartTime").asText().contains(" " + (Year.now().getValue() - 1) + " "), dave.toString());

		JsonNode tokens = statistics.get("SummaryOfTokens").get(0);
		// The 100 tokens come from the TLSTOK line, and 5 + 3 = 8 are in use.
		assertEquals(TestAgent.json("[{\"Server\":\"agenthost\",\"TotalNoOfTokens\":100,\"TokensInUse\":8}]"), tokens.get("TokenFeature"));
		assertEquals(2, tokens.get("TokenUsageSummary").size());
		// ibmrsa appears under its mapped name: 2 users, 15 licenses from its line, and 1 + 2 = 3
		// in use.
		assertEquals(TestAgent.json("[{\"Server\":\"agenthost\",\"Product\":\"Software Architect\",\"NoOfUsers\":2,\"TotalNoOfLicenses\":15,"
				+ "\"LicensesInUse\":3}]"), statistics.get("SummaryOfFloating"));
	}

	@Test
	void lmstatOutputIsCollectedEveryMinute() throws Exception {
		Path lmstat = TestAgent.HOME.resolve("Data/Reporting/LMSTAT");
		// Collection runs once a minute, so the test waits up to 90 seconds for the first file.
		for (int wait = 0; wait < 90 && 0 == lmstat.toFile().list().length; wait++) {
			Thread.sleep(1000);
		}
		File collected = lmstat.toFile().listFiles()[0];
		String content = new String(Files.readAllBytes(collected.toPath()), StandardCharsets.UTF_8);
		// A file for the top of the hour holds a JSON array with one entry per checkout. Any other
		// minute holds the raw output as a JSON string, in a file named by day, month, year, hour
		// and minute.
		if (collected.getName().endsWith("-00.json")) {
			assertEquals(4, TestAgent.json(content).size());
		} else {
			assertTrue(collected.getName().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d\\.txt"), collected.getName());
			assertTrue(TestAgent.json(content).asText().contains("Users of TLSTOK:  (Total of 100 licenses issued;  Total of 8 licenses in use)"));
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void resetStopsTheScheduledTasks() throws Exception {
		// The reset answers at once. The executor must already be shut down when the answer
		// arrives.
		assertEquals("Initiated", TestAgent.art("/art/communication/ResetServer", ""));
		assertTrue(ApplicationContextLoaderListener.getExecutorService().isShutdown());
	}
}
