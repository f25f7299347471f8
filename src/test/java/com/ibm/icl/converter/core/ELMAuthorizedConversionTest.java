/*
 * Writes an authorized-user log, registers the agent with the reporting server through the art
 * endpoint, waits for the first activities chunk and compares it whole.
 */
package com.ibm.icl.converter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icl.TestAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The ELM authorized user license log converted after the reporting server adds the agent: one
 * activity a license, in the order of their times, with the product mapping of
 * conf/JazzProductToApplication.properties.
 */
class ELMAuthorizedConversionTest {
	static final Path CONVERSION = TestAgent.HOME.resolve("Data/Reporting/Conversion");
	static final ZonedDateTime HOUR = TestAgent.hoursAgo(3);

	/**
	 * Renders one instant in either the log's format or the converted format, so a log line and
	 * its expected record stay on the same minute.
	 */
	static String at(int minutes, DateTimeFormatter format) {
		return HOUR.plusMinutes(minutes).format(format);
	}

	@Test
	void addedServerHasItsLogConverted() throws Exception {
		TestAgent.start("ELM_AUTHORIZED");
		DateTimeFormatter logged = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// This line is written twice, but only one record for it is expected.
		String duplicated = at(20, logged) + ",alice,host1,-,IBM Engineering Workflow Management,Developer,0,1";
		Files.write(TestAgent.LKS.resolve("logs/lks_agent.log"), Arrays.asList("expiry,user,host,-,product,role,trial,licenses",
				duplicated,
				at(10, logged) + ",bob,host2,-,Design Tool,Modeler,1,2",
				duplicated,
				at(30, logged) + ",carol,host3,-,IBM Engineering Workflow Management,Viewer,0,1,token"));

		TestAgent.art("/art/communication/GetServerStatus", "RequestType=Add;;;AgentType=ELM_AUTHORIZED;;;Hostname=agenthost");

		JsonNode activities = TestAgent.read(TestAgent.await(CONVERSION.resolve("Activities_0.json"), 150));
		DateTimeFormatter converted = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
		// Records come sorted by time, bob at minute 10 before alice at 20, whatever their order
		// in the log; a trial flag of 1 puts TRIAL into the feature, the last field becomes
		// LicenseHours, and Design Tool becomes Design_Tool.
		assertEquals(TestAgent.json("[{\"Time\":\"" + at(10, converted) + "\",\"Username\":\"bob\",\"Host\":\"host2\","
				+ "\"Feature\":\"JAZZ_AUTHORIZED_USER_TRIAL_Design_Tool\",\"Product\":\"Design_Tool\",\"ELMRoleName\":\"Modeler\","
				+ "\"Type\":\"ELM_AU\",\"LicenseHours\":2.0,\"ProductUsageHours\":0.0},{\"Time\":\"" + at(20, converted) + "\","
				+ "\"Username\":\"alice\",\"Host\":\"host1\",\"Feature\":\"JAZZ_AUTHORIZED_USER_EWM\",\"Product\":\"EWM\","
				+ "\"ELMRoleName\":\"Developer\",\"Type\":\"ELM_AU\",\"LicenseHours\":1.0,\"ProductUsageHours\":0.0}]"), activities);
		// This agent type writes no user-host chunk.
		assertFalse(Files.exists(CONVERSION.resolve("UserHost_0.json")));
	}
}
