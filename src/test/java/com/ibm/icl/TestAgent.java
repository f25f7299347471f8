package com.ibm.icl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.base.configuration.WebConfiguration;
import com.ibm.icl.lks.statistics.LMUTILHandler;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;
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
	private static final ObjectMapper MAPPER = new ObjectMapper();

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

	/**
	 * Stops the web application as the container does, then starts it again in a class loader of
	 * its own, as a redeploy does, so that none of the agent's static state carries over.
	 */
	public static ClassLoader restart() throws Exception {
		listener.contextDestroyed(new ServletContextEvent(servletContext));
		ApplicationContextLoaderListener.getExecutorService().awaitTermination(30, TimeUnit.SECONDS);
		URL classes = ApplicationContextLoaderListener.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader agent = new URLClassLoader(new URL[] { classes }, TestAgent.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (null == loaded && name.startsWith("com.ibm.icl.")) {
						loaded = findClass(name);
					}
					return null == loaded ? super.loadClass(name, resolve) : loaded;
				}
			}
		};
		Class<?> listenerClass = agent.loadClass(ApplicationContextLoaderListener.class.getName());
		Object restarted = listenerClass.getConstructor(WebApplicationContext.class).newInstance((Object) null);
		listenerClass.getMethod("contextInitialized", ServletContextEvent.class).invoke(restarted, new ServletContextEvent(servletContext));
		return agent;
	}

	/** Calls a static method, or a method of the singleton that getInstance returns, of a class in the loader. */
	public static Object call(ClassLoader agent, String className, String method, Object... args) throws Exception {
		Class<?> type = agent.loadClass(className);
		Object target = null;
		try {
			target = type.getMethod("getInstance").invoke(null);
		} catch (NoSuchMethodException staticMethod) {
			// a static method
		}
		for (java.lang.reflect.Method candidate : type.getMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				return candidate.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Waits up to the given seconds for the file, as the agent's background tasks write it, and a
	 * second more for the files written with it.
	 */
	public static Path await(Path file, int seconds) throws Exception {
		for (int wait = 0; wait < seconds * 10 && !(Files.exists(file) && 0 < Files.size(file)); wait++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(file), file + " was not written");
		Thread.sleep(1000);
		return file;
	}

	public static JsonNode read(Path file) throws Exception {
		return MAPPER.readTree(file.toFile());
	}

	/**
	 * The start of the hour the given hours ago. The agent converts each hour once it has ended, so
	 * in the last five minutes of an hour this first waits for the next one: no hour then ends
	 * while a conversion test runs.
	 */
	public static ZonedDateTime hoursAgo(int hours) {
		ZonedDateTime nextHour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1);
		while (ZonedDateTime.now().plusMinutes(5).isAfter(nextHour) && ZonedDateTime.now().isBefore(nextHour)) {
			LockSupport.parkUntil(nextHour.toInstant().toEpochMilli());
		}
		return ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).minusHours(hours);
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
		return MAPPER.readTree(text);
	}

	/** Logs in through the login page and returns the authenticated session. */
	public static MockHttpSession login(String password) throws Exception {
		mvc.perform(get("/login"));
		return (MockHttpSession) mvc.perform(post("/login").with(csrf()).param("username", USER).param("password", password))
				.andExpect(redirectedUrl("/Main")).andReturn().getRequest().getSession(false);
	}
}
