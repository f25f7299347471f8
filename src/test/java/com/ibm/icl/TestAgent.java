package com.ibm.icl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.base.configuration.WebConfiguration;
import com.ibm.icl.lks.statistics.LMUTILHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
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
	/** The DispatcherServlet alone, as the container's forward dispatch reaches it. */
	public static MockMvc dispatcher;
	public static ApplicationContextLoaderListener listener;
	public static MockServletContext servletContext;

	public static void install(String agentType) throws Exception {
		FileSystemUtils.deleteRecursively(FOLDER);
		ProcessBuilder installer = new ProcessBuilder("bash", "stubs/install-agent.sh", FOLDER.toString(), PASSWORD, agentType);
		installer.environment().put("AGENT_CLASSPATH", System.getProperty("java.class.path"));
		assertEquals(0, installer.redirectErrorStream(true)
				.redirectOutput(FOLDER.resolveSibling(FOLDER.getFileName() + "-install.log").toFile()).start().waitFor());
	}

	/** Installs, adds the given lines to conf/featureToProduct.properties and starts. */
	public static MockMvc start(String agentType, String... featureToProduct) throws Exception {
		install(agentType);
		Files.write(HOME.resolve("conf/featureToProduct.properties"), Arrays.asList(featureToProduct), StandardOpenOption.APPEND);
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
		dispatcher = MockMvcBuilders.webAppContextSetup(context).build();
		return mvc;
	}

	/**
	 * Calls an /art endpoint as the reporting server does, with Username and Password parameters:
	 * the security entry point forwards it, and the forward reaches the DispatcherServlet.
	 */
	public static String art(String path, String payload) throws Exception {
		MockHttpServletRequestBuilder request = post(path).servletPath(path).secure(true).param("Username", USER).param("Password", PASSWORD)
				.param("Payload", payload);
		mvc.perform(request).andExpect(forwardedUrl(path));
		return dispatcher.perform(request).andReturn().getResponse().getContentAsString();
	}

	/** Writes the license file and the stand-in's current checkouts, and starts the license server. */
	public static void startLicenseServer(String licenses, String... checkouts) throws Exception {
		Files.write(LKS.resolve("license.dat"), licenses.getBytes(StandardCharsets.UTF_8));
		Files.write(LKS.resolve("bin/checkouts"), Arrays.asList(checkouts));
		new LMUTILHandler().startServer();
	}

	/** A checkout line of the stand-in, started now. */
	public static String checkout(String feature, String user, String host, int licenses, String data) {
		return String.join(" ", feature, user, host, "/dev/pts/1", String.valueOf(licenses),
				LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")), data);
	}

	public static String decode(String body) throws Exception {
		return URLDecoder.decode(body, "UTF-8");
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
