package com.ibm.icl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.base.configuration.WebConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Installs a fresh agent home with the installer stand-in and starts the web application on it
 * as the container joins it: the context listener first, then the web context behind the
 * security filter chain. Each test class runs in a JVM of its own (see the pom).
 */
public final class TestAgent {
	public static final String USER = "LKSAdmin";
	public static final String PASSWORD = "Passw0rd";
	public static final Path HOME = Paths.get(System.getProperty("ICLAGENT_HOME"));
	public static final Path FOLDER = HOME.getParent().getParent();
	public static final Path LKS = FOLDER.resolve("LKS");

	public static MockMvc mvc;
	public static ApplicationContextLoaderListener listener;
	public static MockServletContext servletContext;

	public static void install(String agentType) throws Exception {
		FileSystemUtils.deleteRecursively(FOLDER);
		ProcessBuilder installer = new ProcessBuilder("bash", "stubs/install-agent.sh", FOLDER.toString(), PASSWORD, agentType);
		installer.environment().put("AGENT_CLASSPATH", System.getProperty("java.class.path"));
		assertEquals(0, installer.inheritIO().start().waitFor());
	}

	public static MockMvc start(String agentType) throws Exception {
		install(agentType);
		servletContext = new MockServletContext();
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(WebConfiguration.class);
		context.setServletContext(servletContext);
		listener = new ApplicationContextLoaderListener(context);
		listener.contextInitialized(new ServletContextEvent(servletContext));
		context.refresh();
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(context.getBean("springSecurityFilterChain", Filter.class))
				.defaultRequest(get("/").secure(true)).build();
		return mvc;
	}

	public static JsonNode json(String text) throws Exception {
		return new ObjectMapper().readTree(text);
	}

	/** Logs in through the login page and returns the authenticated session. */
	public static MockHttpSession login(String password) throws Exception {
		mvc.perform(get("/login"));
		return (MockHttpSession) mvc.perform(post("/login").param("username", USER).param("password", password))
				.andExpect(redirectedUrl("/Main")).andReturn().getRequest().getSession(false);
	}
}
