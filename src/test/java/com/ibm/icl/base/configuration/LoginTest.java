/*
 * Tests the login page, failed logins, the logout modes, how unauthenticated requests are turned
 * away, password change, session id renewal and the CSRF check. All of them run against one agent
 * started once for the class. The tests share its stored password. The password-change test sets
 * the password back at its end, so every other test can log in with TestAgent.PASSWORD in any
 * order.
 */
package com.ibm.icl.base.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ibm.icl.TestAgent;
import com.ibm.icl.utilities.GenericUtilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

class LoginTest {
	static MockMvc mvc;

	@BeforeAll
	static void start() throws Exception {
		mvc = TestAgent.start("LKS");
	}

	@Test
	void loginLandsOnTheMainPageWithUserAndServerStatus() throws Exception {
		// The Login view name resolves through the view resolver's prefix and suffix to its JSP.
		mvc.perform(get("/login")).andExpect(forwardedUrl("/WEB-INF/views/Login.jsp"));
		MockHttpSession session = TestAgent.login(TestAgent.PASSWORD);
		assertEquals("LKSAdmin", session.getAttribute("Username"));
		// The session holds the server status for an agent that was just installed.
		assertEquals("NewLKS", session.getAttribute("ServerStatus"));
		mvc.perform(get("/Main").session(session)).andExpect(forwardedUrl("/WEB-INF/views/Main.jsp"));
	}

	@Test
	void wrongPasswordReturnsToTheLoginPageWithTheMessage() throws Exception {
		mvc.perform(get("/login"));
		// A failed login redirects to /logout, and the message waits in GenericUtilities until it
		// is read.
		mvc.perform(post("/login").with(csrf()).param("username", "LKSAdmin").param("password", "wrong")).andExpect(redirectedUrl("/logout"));
		assertEquals("The user ID or password is incorrect for the user LKSAdmin.", GenericUtilities.getErrorMessage());
		mvc.perform(get("/logout")).andExpect(redirectedUrl("/login"));
	}

	@Test
	void logoutModesAndInvalidURLsRedirect() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// Each logout mode stores its own session attribute before it redirects to the login page.
		mvc.perform(get("/logout/invalidCredentials").session(session)).andExpect(redirectedUrl("/login"));
		assertEquals("Invalid Credentials", session.getAttribute("loginFailed"));
		mvc.perform(get("/logout/unauthorizedUser").session(session)).andExpect(redirectedUrl("/login"));
		assertEquals("Unauthorized Access", session.getAttribute("unauthorizedUser"));
		// For a logged-in session, an unknown URL leads back to the main page.
		mvc.perform(get("/invalidURL").session(TestAgent.login(TestAgent.PASSWORD))).andExpect(redirectedUrl("/Main"));
	}

	@Test
	void unauthenticatedRequestsAreTurnedAway() throws Exception {
		// A scripted request with an invalid session id gets 401 rather than a redirect.
		mvc.perform(get("/Main").header("X-Requested-With", "XMLHttpRequest").with(request -> {
			request.setRequestedSessionIdValid(false);
			return request;
		})).andExpect(status().isUnauthorized());
		// A browser request without a session is redirected to the login page.
		mvc.perform(get("/Main").accept("text/html")).andExpect(redirectedUrlPattern("**/login"));
		// A plain HTTP request is redirected to HTTPS. The two ports come from the configuration
		// file written by the install.
		mvc.perform(get("http://localhost:9080/Main").secure(false)).andExpect(redirectedUrl("https://localhost:9443/Main"));
	}

	@Test
	void changedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		MockHttpSession session = TestAgent.login(TestAgent.PASSWORD);
		// The Payload is URL-encoded, so "%2B" arrives as "+" and the new password is
		// "New+Passw0rd".
		mvc.perform(post("/user/ChangePassword").session(session).with(csrf()).param("Payload", "New%2BPassw0rd"))
				.andExpect(content().string("{\"Status\":\"Success\"}"));
		TestAgent.login("New+Passw0rd");
		// The old password now fails, and the login redirects to /logout.
		mvc.perform(post("/login").with(csrf()).param("username", "LKSAdmin").param("password", TestAgent.PASSWORD)).andExpect(redirectedUrl("/logout"));
		// The original password is restored so the other tests can still log in.
		mvc.perform(post("/user/ChangePassword").session(TestAgent.login("New+Passw0rd")).with(csrf()).param("Payload", TestAgent.PASSWORD));
	}

	@Test
	void sessionsGetANewIdOnLoginAndFormsNeedTheirToken() throws Exception {
		MockHttpSession session = new MockHttpSession();
		String before = session.getId();
		String basic = Base64.getEncoder().encodeToString((TestAgent.USER + ":" + TestAgent.PASSWORD).getBytes(StandardCharsets.UTF_8));
		// Authenticating on an existing session gives that session a new id.
		mvc.perform(get("/Main").session(session).header("Authorization", "Basic " + basic)).andExpect(status().isOk());
		assertNotEquals(before, session.getId());

		// A form post without its CSRF token is refused, even from a logged-in session. The login
		// after it shows that the password did not change.
		mvc.perform(post("/user/ChangePassword").session(TestAgent.login(TestAgent.PASSWORD)).param("Payload", "Other1")).andExpect(status().isForbidden());
		TestAgent.login(TestAgent.PASSWORD);
	}
}
