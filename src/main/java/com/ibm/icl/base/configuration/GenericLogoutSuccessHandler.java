package com.ibm.icl.base.configuration;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class GenericLogoutSuccessHandler implements
		LogoutSuccessHandler {
	private static final Logger st_logger = LogManager.getLogger(GenericLogoutSuccessHandler.class);
	
	/**
	 * Method to remove the session and hence the authentication principal
	 * details
	 */
	public void onLogoutSuccess(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, Authentication authentication)
			throws IOException {
		try {
			if ((authentication != null) && (authentication.getDetails() != null)) {
				httpServletRequest.getSession().removeAttribute("loginFailed");
				
				// If a user requests to manually logout, invalidate the HTTP session
				httpServletRequest.getSession().invalidate();
			}
			
			// Set the status code to success
			httpServletResponse.setStatus(HttpServletResponse.SC_OK);
			// Redirect to the Login page
			RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
			redirectStrategy.sendRedirect(httpServletRequest, httpServletResponse, "/login");
			
		} catch (IOException ioe) {
			st_logger.error(ioe.getMessage());
			throw ioe;
		} catch (Exception e) {
			st_logger.error(e.getMessage());
			throw e;
		}
	}
}
