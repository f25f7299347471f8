/*
 * Drives the options-file servlets through MockMvc against one agent started once for the class.
 * The tests cover the keyword list, a save read back both as JSON and as file lines, a refused
 * partial save, and parsing of hand-written lines. The MockMvc instance, the session and the
 * options file are shared static state, so each test first puts the file into the state it needs
 * instead of relying on test order.
 */
package com.ibm.icl.communication.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.ibm.icl.TestAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

class OptionsFileTest {
	static MockMvc mvc;
	static MockHttpSession session;
	static final Path OPTIONS = TestAgent.LKS.resolve("bin/ibmratl.opt");

	@BeforeAll
	static void start() throws Exception {
		mvc = TestAgent.start("LKS");
		session = TestAgent.login(TestAgent.PASSWORD);
	}

	@Test
	void optionKeywordsAreListed() throws Exception {
		// The exact string match makes both the alphabetical order and the absence of spaces part
		// of what is checked.
		mvc.perform(get("/communication/GetOptionKeywords").session(session)).andExpect(content().string(
				"[\"EXCLUDE\",\"EXCLUDEALL\",\"GROUP\",\"GROUPCASEINSENSITIVE\",\"INCLUDE\",\"INCLUDEALL\",\"RESERVE\",\"TIMEOUT\",\"TIMEOUTALL\"]"));
	}

	@Test
	void savedOptionsAreReadBack() throws Exception {
		// Deleting the file first gives the read-back a known starting point and shows that a
		// missing file is reported as Absent rather than as an error.
		Files.deleteIfExists(OPTIONS);
		mvc.perform(get("/communication/GetOptionsFileDetails").session(session)).andExpect(content().string("{\"Status\":\"Absent\"}"));

		// Each section's Content holds whole lines with their keyword, joined by a newline; a
		// section holding only its keyword and a space stands for no entries.
		String payload = "{\"GroupSensitivity\":{\"Content\":\"ON\"},\"Group\":{\"Content\":\"GROUP dev alice bob\\nGROUP qa carol\"},"
				+ "\"Include\":{\"Content\":\"INCLUDE \"},\"IncludeAll\":{\"Content\":\"INCLUDEALL \"},\"Exclude\":{\"Content\":\"EXCLUDE f USER eve\"},"
				+ "\"ExcludeAll\":{\"Content\":\"EXCLUDEALL \"},\"Reserve\":{\"Content\":\"RESERVE \"},\"Timeout\":{\"Content\":\"TIMEOUT \"},"
				+ "\"TimeoutAll\":{\"Content\":\"TIMEOUTALL 3600\"}}";
		mvc.perform(post("/communication/SaveOptionsDetails").session(session).with(csrf()).param("Payload", payload))
				.andExpect(content().string("{\"Status\": \"Succeeded\"}"));

		// On read-back the keyword is stripped and each line becomes one object in a list, so the
		// two GROUP lines give two entries and the bare keywords give empty lists, while
		// GroupSensitivity stays a single object; parsed trees are compared so field order does
		// not matter.
		assertEquals(TestAgent.json("{\"Group\":[{\"Content\":\"dev alice bob\"},{\"Content\":\"qa carol\"}],\"GroupSensitivity\":{\"Content\":\"ON\"},"
				+ "\"Include\":[],\"IncludeAll\":[],\"Exclude\":[{\"Content\":\"f USER eve\"}],\"ExcludeAll\":[],\"Reserve\":[],"
				+ "\"Timeout\":[],\"TimeoutAll\":[{\"Content\":\"3600\"}]}"),
				TestAgent.json(mvc.perform(get("/communication/GetOptionsFileDetails").session(session)).andReturn().getResponse().getContentAsString()));
		assertTrue(Files.readAllLines(OPTIONS).contains("GROUP qa carol"));
	}

	@Test
	void incompleteOptionsAreNotSaved() throws Exception {
		// A save naming only the Group section is refused, and the refused save must leave these
		// lines exactly as written.
		List<String> saved = Arrays.asList("GROUP dev alice", "EXCLUDE f GROUP dev");
		Files.write(OPTIONS, saved);
		mvc.perform(post("/communication/SaveOptionsDetails").session(session).with(csrf()).param("Payload", "{\"Group\":{\"Content\":\"GROUP a b\"}}"))
				.andExpect(content().string("{\"Status\": \"Failed\"}"));
		assertEquals(saved, Files.readAllLines(OPTIONS));
	}

	@Test
	void lineWithoutASpaceLeavesTheOtherEntries() throws Exception {
		// The first line is a bare keyword with no separator, and a tab separates keyword from
		// value in the GROUP line; both lines before the TIMEOUTALL entry must not stop it being
		// read.
		Files.write(OPTIONS, Arrays.asList("EXCLUDEALL", "GROUP\tqa carol", "TIMEOUTALL 3600"));
		String options = mvc.perform(get("/communication/GetOptionsFileDetails").session(session)).andReturn().getResponse().getContentAsString();
		// The raw response is the failure message, so the whole parse shows when the group list
		// differs.
		assertEquals(TestAgent.json("[{\"Content\":\"qa carol\"}]"), TestAgent.json(options).get("Group"), options);
		assertEquals(TestAgent.json("[{\"Content\":\"3600\"}]"), TestAgent.json(options).get("TimeoutAll"));
	}
}
