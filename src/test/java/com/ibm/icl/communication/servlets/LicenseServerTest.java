/*
 * Tests the admin endpoints under /communication that work with the license server. It starts one
 * agent for the class and logs in one session, which perform sends with a CSRF token on every
 * request. Tests that need a running server or a given license file write it themselves through
 * startLicenseServer or Files.write, because test order is not fixed. Tests that move bin/lmutil
 * or the header file move it back before they end.
 */
package com.ibm.icl.communication.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icl.TestAgent;
import com.ibm.icl.utilities.GenericUtilities;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The admin endpoints that talk to the license server, here its stand-in.
 */
class LicenseServerTest {
	/**
	 * Three SERVER lines make a triad. The status answer lists them as port@host in the order they
	 * appear in the file.
	 */
	static final String TRIAD = "SERVER lkshost1 ANY 27000\nSERVER lkshost2 ANY 27000\nSERVER lkshost3 ANY 27000\nVENDOR ibmratl\n"
			+ "INCREMENT TLSTOK ibmratl 1.0 31-dec-2030 100 ISSUED=15-jan-2025 SIGN=A\n";
	/**
	 * The line's 1500 licenses show the German digit grouping in the localized details.
	 */
	static final String LICENSES = "SERVER lkshost ANY 27000\nVENDOR ibmratl\n"
			+ "INCREMENT ibmrsa ibmratl 8.0 31-dec-2030 1500 ISSUED=15-jan-2025 SIGN=B\n";
	static MockMvc mvc;
	static MockHttpSession session;

	@BeforeAll
	static void start() throws Exception {
		mvc = TestAgent.start("LKS");
		session = TestAgent.login(TestAgent.PASSWORD);
	}

	/**
	 * Returns the raw body. Most answers are URL-encoded, so callers pass them through decode.
	 */
	static String perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.session(session).with(csrf())).andReturn().getResponse().getContentAsString();
	}

	@Test
	void statusShowsTheRunningServerWithTokensAndTriadThenNotRunningAfterStop() throws Exception {
		// One checkout of 25 tokens out of 100 leaves 75 available.
		TestAgent.startLicenseServer(TRIAD, TestAgent.checkout("TLSTOK", "alice", "host1", 25, "#u#alice#u##s#s#s##p#P#p#"));
		assertEquals(TestAgent.json("{\"Status\":\"Running\",\"Time\":\"\",\"Tokens\":{\"Total\":100,\"InUse\":25,\"Available\":75},"
				+ "\"Triad\":{\"Primary\":\"27000@lkshost1\",\"Secondary\":\"27000@lkshost2\",\"Tertiary\":\"27000@lkshost3\",\"Index\":0}}"),
				TestAgent.json(TestAgent.decode(perform(get("/communication/CheckServerStatus")))));

		// The first stop succeeds. Once the server is down, the status reads "Not running" and a
		// second stop fails.
		assertEquals("{\"Status\":\"Success\"}", TestAgent.decode(perform(post("/communication/StartStopServer").param("Operation", "Stop"))));
		assertEquals("{\"Status\":\"Not running\"}", TestAgent.decode(perform(get("/communication/CheckServerStatus"))));
		assertEquals("{\"Status\":\"Failure\"}", TestAgent.decode(perform(post("/communication/StartStopServer").param("Operation", "Stop"))));

		// With lmutil gone the server cannot be queried, so the status becomes Unreachable. The
		// tool is moved back afterward.
		Files.move(TestAgent.LKS.resolve("bin/lmutil"), TestAgent.LKS.resolve("bin/lmutil.moved"));
		assertEquals("{\"Status\":\"Unreachable\"}", TestAgent.decode(perform(get("/communication/CheckServerStatus"))));
		Files.move(TestAgent.LKS.resolve("bin/lmutil.moved"), TestAgent.LKS.resolve("bin/lmutil"));
	}

	@Test
	void staticInformationAndRedundantServerInformation() throws Exception {
		JsonNode information = TestAgent.json(TestAgent.decode(perform(get("/communication/GetStaticInformation"))));
		assertEquals(System.getProperty("os.name"), information.get("OS").asText());
		assertEquals("FlexNet Licensing v11.16.4.0", information.get("FNP").asText());
		assertEquals("9.0", information.get("LKS").asText());
		// The time is day/month/year with hours, minutes and seconds, followed by any further
		// text.
		assertTrue(information.get("Time").asText().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d .+"), information.toString());

		// This answer is compared without decoding.
		assertEquals("Unknown", perform(get("/communication/GetRedundantServerInformation")));

		Files.move(TestAgent.LKS.resolve("bin/lmutil"), TestAgent.LKS.resolve("bin/lmutil.moved"));
		// Without lmutil the static information fails with 500, and its encoded body is compared
		// as it is sent.
		mvc.perform(get("/communication/GetStaticInformation").session(session)).andExpect(status().isInternalServerError())
				.andExpect(content().string("%7B%22Status%22%3A%22Failed%22%7D"));
		Files.move(TestAgent.LKS.resolve("bin/lmutil.moved"), TestAgent.LKS.resolve("bin/lmutil"));
	}

	@Test
	void licenseDetailsAreLocalized() throws Exception {
		// The same token line twice: its tokens add up, and so do those of the products derived from them
		String tokens = "INCREMENT TLSTOK ibmratl 1.0 31-dec-2030 100 ISSUED=15-jan-2025 SIGN=A\n";
		Files.write(TestAgent.LKS.resolve("license.dat"), (LICENSES + tokens + tokens).getBytes(StandardCharsets.UTF_8));
		// With a German locale, the body is the JSON followed by a locale marker. The JSON is cut
		// off at that marker.
		String body = perform(get("/communication/GetLicenseDetails").locale(Locale.GERMANY));
		assertTrue(body.endsWith("LOCALE :- de"), body);
		JsonNode licenses = TestAgent.json(body.substring(0, body.indexOf("LOCALE :- ")));
		assertEquals(5, licenses.size(), body);
		// findParents searches every level of the JSON, so the entry is found by its Feature
		// wherever it sits.
		assertEquals("200", licenses.findParents("Feature").stream().filter(entry -> entry.get("Feature").asText()
				.equals("TLSTOK_ELMAuthorTokenEntitlements")).findAny().get().get("Quantity").asText());
		JsonNode license = licenses.findParents("Feature").stream().filter(entry -> entry.get("Feature").asText().equals("ibmrsa")).findAny().get();
		// The German locale groups 1500 as "1.500" and writes the expiry date as day, month and
		// year separated by dots.
		assertEquals("1.500", license.get("Quantity").asText());
		assertEquals("31.12.2030", license.get("DateOfExpiry").asText());
	}

	@Test
	void importedLicenseFilesOverwriteOrAddAndRestartTheServer() throws Exception {
		// The server is running before the import, so the import's restart has a server to stop.
		TestAgent.startLicenseServer(LICENSES);
		Path licenseFile = TestAgent.LKS.resolve("license.dat");
		String imported = "SERVER lkshost ANY 27000\nVENDOR ibmratl\nINCREMENT ibmrqm ibmratl 8.0 31-dec-2030 3 ISSUED=15-jan-2025 SIGN=C\n";
		// Overwrite writes the header file's lines and then the three imported lines. The file
		// therefore grows to header + 3 lines and ends with a newline followed by the import.
		assertEquals("Success", perform(importFile("overwrite", imported.getBytes(StandardCharsets.UTF_8))));
		assertEquals(Files.readAllLines(TestAgent.HOME.resolve("conf/LicenseFileHeader.txt")).size() + 3, Files.readAllLines(licenseFile).size());
		assertTrue(new String(Files.readAllBytes(licenseFile), StandardCharsets.UTF_8).endsWith("\n" + imported));

		// Add appends only the INCREMENT line: the added file's SERVER and VENDOR lines are
		// dropped. A blank line separates the new line from the earlier import, and the file ends
		// without a newline.
		assertEquals("Success", perform(importFile("add", "SERVER x ANY\nVENDOR ibmratl\nINCREMENT ibmrdm ibmratl 8.0 31-dec-2030 2 SIGN=D\n".getBytes(StandardCharsets.UTF_8))));
		String content = new String(Files.readAllBytes(licenseFile), StandardCharsets.UTF_8);
		assertTrue(content.endsWith(imported + "\nINCREMENT ibmrdm ibmratl 8.0 31-dec-2030 2 SIGN=D"), content);
		assertFalse(content.contains("SERVER x"));

		// The restart runs in the background: it stops the server at once and starts it minutes later
		for (int wait = 0; wait < 50 && !Files.readAllLines(TestAgent.LKS.resolve("bin/lmgrd.state")).get(0).equals("down"); wait++) {
			Thread.sleep(100);
		}
		assertEquals("down", Files.readAllLines(TestAgent.LKS.resolve("bin/lmgrd.state")).get(0));
	}

	@Test
	void importRefusesWhatIsNotALicenseFile() throws Exception {
		// These bytes are kept to show that no refused import changed the license file.
		byte[] before = Files.readAllBytes(TestAgent.LKS.resolve("license.dat"));
		// Each refusal has its own message: image content, HTML, no SERVER or VENDOR lines, and an
		// unknown operation.
		assertEquals("The file contains an image, not a license file.", perform(importFile("overwrite", "GIF89a......".getBytes(StandardCharsets.UTF_8))));
		assertEquals("The file content is not plain text.", perform(importFile("overwrite", "<html><body>SERVER</body></html>".getBytes(StandardCharsets.UTF_8))));
		assertEquals("The file is not a valid license file.", perform(importFile("add", "INCREMENT f ibmratl 1.0 permanent 1\n".getBytes(StandardCharsets.UTF_8))));
		assertEquals("The operation type is not supported.", perform(importFile("replace", LICENSES.getBytes(StandardCharsets.UTF_8))));
		Path header = TestAgent.HOME.resolve("conf/LicenseFileHeader.txt");
		// With the header file moved away, an overwrite fails. The header is moved back before the
		// final comparison.
		Files.move(header, header.resolveSibling("header.moved"));
		assertEquals("The operation failed.", perform(importFile("overwrite", LICENSES.getBytes(StandardCharsets.UTF_8))));
		Files.move(header.resolveSibling("header.moved"), header);
		assertEquals(new String(before, StandardCharsets.UTF_8), new String(Files.readAllBytes(TestAgent.LKS.resolve("license.dat")), StandardCharsets.UTF_8));
	}

	@Test
	void pathsOutsideTheAgentAndServerFoldersAreRefused() {
		// This path begins with the same characters as the agent's folder but lies outside it.
		// Both the String form and the Path form are refused with null.
		String sibling = TestAgent.FOLDER + "-copy/LKS/license.dat";
		assertNull(GenericUtilities.validateFilePath(sibling));
		assertNull(GenericUtilities.validateFilePath(Paths.get(sibling)));
		// A path inside the server folder comes back unchanged.
		assertEquals(TestAgent.LKS.resolve("license.dat"), GenericUtilities.validateFilePath(TestAgent.LKS.resolve("license.dat")));
	}

	/**
	 * The part is named "file", with a license.dat file name and a plain text type. The operation
	 * travels as a separate parameter.
	 */
	static MockHttpServletRequestBuilder importFile(String operation, byte[] content) {
		return multipart("/communication/ImportLicenseFile").file(new MockMultipartFile("file", "license.dat", "text/plain", content))
				.param("Operation", operation);
	}
}
