/*
 * Runs one stop-and-start cycle of the license server through the StartStopServer servlet, then
 * checks that the start reply, the agent configuration and the status servlet agree on the
 * restarted server.
 */
package com.ibm.icl.communication.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icl.TestAgent;
import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Stop, then Start, which waits its three minutes for the server before it answers.
 */
class StartStopServerTest {

	@Test
	void stoppedServerStartsAgainAndRecordsItsPortAndStartTime() throws Exception {
		MockMvc mvc = TestAgent.start("LKS");
		MockHttpSession session = TestAgent.login(TestAgent.PASSWORD);
		// The SERVER line names host lkshost and port 27100, which reappear joined as port-at-host
		// in the agent configuration.
		TestAgent.startLicenseServer("SERVER lkshost ANY 27100\nVENDOR ibmratl\nINCREMENT ibmrsa ibmratl 8.0 31-dec-2030 10 SIGN=B\n");

		assertEquals("{\"Status\":\"Success\"}", TestAgent.decode(mvc.perform(post("/communication/StartStopServer").session(session).with(csrf())
				.param("Operation", "Stop")).andReturn().getResponse().getContentAsString()));
		// The client time zone header sets the zone the start time is shown in, which is why the
		// expected text ends in that zone's long name.
		JsonNode started = TestAgent.json(TestAgent.decode(mvc.perform(post("/communication/StartStopServer").session(session).with(csrf())
				.param("Operation", "Start").header("Agent_Client_Timezone", "Europe/Berlin")).andReturn().getResponse().getContentAsString()));
		assertEquals("Running", started.get("Status").asText());
		assertTrue(started.get("Time").asText().matches("Started at \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d Central European Time"), started.toString());
		assertEquals(2, started.size());
		assertEquals("27100@lkshost", ApplicationContextLoaderListener.getAgentConfiguration().getString("PORT_AT_HOST"));

		JsonNode status = TestAgent.json(TestAgent.decode(mvc.perform(get("/communication/CheckServerStatus").session(session))
				.andReturn().getResponse().getContentAsString()));
		// The status servlet must answer field for field what Start answered, start time included.
		assertEquals(started, status);
	}
}
