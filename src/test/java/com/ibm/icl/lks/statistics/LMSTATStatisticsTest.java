/*
 * Runs LMSTATStatistics's main in a separate JVM on the test classpath, working in
 * target/lmstat-statistics, then parses the JSON file it writes and checks its detail entries,
 * token summary and floating summary.
 */
package com.ibm.icl.lks.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LMSTATStatisticsTest {

	@Test
	void mainWritesItsSampleStatistics() throws Exception {
		File folder = new File("target/lmstat-statistics");
		folder.mkdirs();
		// Removes output from an earlier run, so the later read only succeeds if this run wrote
		// the file.
		Files.deleteIfExists(folder.toPath().resolve("D:\\Details.json"));
		Process main = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), LMSTATStatistics.class.getName())
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "main.log")).start();
		assertEquals(0, main.waitFor());

		// The sample is written to D:\Details.json, which outside Windows is a file of that name
		JsonNode statistics = new ObjectMapper().readTree(folder.toPath().resolve("D:\\Details.json").toFile());
		assertEquals(3, statistics.get("Details").size());
		assertEquals("Tokens", statistics.get("Details").get(2).get("LicenseType").asText());
		JsonNode tokens = statistics.get("SummaryOfTokens").get(0);
		assertEquals(1200, tokens.get("TokenFeature").get(0).get("TokensInUse").asInt());
		assertEquals(10000, tokens.get("TokenFeature").get(0).get("TotalNoOfTokens").asInt());
		// findValues collects every NumberOfTokens field under TokenUsageSummary, in document
		// order.
		assertEquals("[30, 3, 300]", tokens.get("TokenUsageSummary").findValues("NumberOfTokens").toString());
		assertEquals(1, statistics.get("SummaryOfFloating").size());
	}
}
