package com.ibm.icl.base.configuration;

import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
@Qualifier("customSuccessHandler")
public class GenericAuthenticationSuccessHandler implements AuthenticationSuccessHandler {
	
	private static final Logger st_logger = LogManager
			.getLogger(AuthenticationSuccessHandler.class);
	
	/**
	 * Environment Variable
	 */
	@Resource
	private Environment environment;
	
	/**
	 * This success handler is invoked, if the request to validate the end user is successful.
	 * It also invalidates the current Session an creates a new session.
	 * Thereafter, it constructs a new authenticated security context on that session.
	 */
	public void onAuthenticationSuccess(HttpServletRequest request,
			HttpServletResponse response, Authentication authentication)
			throws IOException {
		try {
			HttpSession session = request.getSession();
			String loggedInUser = authentication.getName();
			// Invalidate the earlier anonymous session in order to establish a
			//hardened, authenticated session
			session.invalidate();
			session = request.getSession();
			// Pick already validated authorization details of the authenticated
			//principal
			Authentication newAuthentication = new UsernamePasswordAuthenticationToken(
					loggedInUser, null, authentication.getAuthorities());
			// Establish new Spring Security Context on the newly formed session
			SecurityContext sc = SecurityContextHolder.getContext();
			sc.setAuthentication(newAuthentication);
			session.setAttribute("SPRING_SECURITY_CONTEXT",
					SecurityContextHolder.getContext());
			st_logger.trace("Session authenticated");
			session.setAttribute("Username", loggedInUser);
			st_logger.info("The logged-in user is :- " + loggedInUser + ".");
			// Set the session timeout from the configured SESSION_TIMEOUT value
			//(in minutes)
			Integer iSessionTimeoutInMinutes = Integer.valueOf(environment.getProperty("SESSION_TIMEOUT"));
			session.setMaxInactiveInterval(iSessionTimeoutInMinutes*60);
			

			determineLKSStatus(request, session);

			// Direct the end user to the main page
			RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
			redirectStrategy.sendRedirect(request, response, "/Main");
		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);
		}
	}



/**
 * Method to determine the current LKS Status
 * 
 * @param request
 * @param session
 */
private void determineLKSStatus(HttpServletRequest request, HttpSession session) {
	// Gain access to the Agent.properties
	String serverType = (String) ApplicationContextLoaderListener
			.getAgentConfiguration().getProperty("LOG_FILE_TYPE");
	if (!(serverType.equals("LKS"))) {
		session.setAttribute("ServerStatus", "NONLKS");
	} else {
		// If it is LKS, then we need to know if it is the old version, or the
		// new version.
		if (true == checkLKSVersion()) {
			session.setAttribute("ServerStatus", "NewLKS");
		} else {
			session.setAttribute("ServerStatus", "OldLKS");
		}
	}
}

/**
 * Method to check the version of the LKS that is being monitored. The checkign
 * of the same is based on whether a .lks file was available in the installation
 * folder of the sserver, or not.
 * 
 * @return
 */
public static boolean checkLKSVersion() {
	// .lks is a ghost file
	String pathToLKSFile = null;
	// Gain access to the Agent.properties
	pathToLKSFile = (String) ApplicationContextLoaderListener.getAgentConfiguration()
			.getProperty("SERVER_INSTALLATION_LOCATION");
	pathToLKSFile += (File.separator + ".lks");
	st_logger.debug(pathToLKSFile);
	boolean bIsThisNewLKS = false;

	Path path = Paths.get(pathToLKSFile).normalize();
	Path validatedPath =  GenericUtilities.validateFilePath(path);
	// checkFileExists
	bIsThisNewLKS = Files.exists(validatedPath,
			LinkOption.NOFOLLOW_LINKS);

	st_logger.info((true == bIsThisNewLKS) ? "LKS 9.0" : "Old LKS");
	return bIsThisNewLKS;
}
}
