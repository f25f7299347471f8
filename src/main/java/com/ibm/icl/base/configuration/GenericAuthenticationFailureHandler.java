/*
 * Handles a failed login under the customFailureHandler qualifier. It stores the exception message
 * through GenericUtilities, expires every cookie the request carried, invalidates the session and
 * always redirects to /logout.
 */
package com.ibm.icl.base.configuration;

import com.ibm.icl.utilities.GenericUtilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Component
@Qualifier("customFailureHandler")
public class GenericAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler
{
	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException 
	{
		st_logger.info("Authentication failed.");
		
		// CustomAuthenticator.authenticate resets this message to null at the start of each
		// attempt.
		GenericUtilities.setErrorMessage(exception.getMessage());
		
		Cookie[] cookies = request.getCookies();
		
		if(null != cookies)
		{
			for (Cookie cookie : cookies)
			{
		     	// Sending each cookie back with no value and a max age of zero tells the browser
		     	// to delete it.
		     	cookie.setValue(null);
		     	cookie.setMaxAge(0);
		     	response.addCookie(cookie);
		    }
		}
		
		st_logger.debug("Cookies cleared");
		
		// getSession creates a session if none exists, so invalidate always has one to act on.
		request.getSession().invalidate();
		
		st_logger.debug("Session invalidated");
		
		// DefaultRedirectStrategy puts the application's context path in front of /logout.
		new DefaultRedirectStrategy().sendRedirect(request, response, "/logout");
	}
	
 	private static final Logger st_logger = LogManager.getLogger(GenericAuthenticationFailureHandler.class);
}
