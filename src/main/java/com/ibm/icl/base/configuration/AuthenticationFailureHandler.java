/*
 * Handles a failed login by expiring every cookie the request carried, invalidating the session
 * and redirecting. The target is /logout/invalidCredentials when the exception passes the
 * BadCredentialsException check, and /logout otherwise.
 */
package com.ibm.icl.base.configuration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler
{
	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException 
	{
		Cookie[] cookies = request.getCookies();
		
		if(null != cookies)
		{
			for (Cookie cookie : cookies)
			{
		     	// A null value with max age zero tells the browser to delete the cookie.
		     	cookie.setValue(null);
		     	cookie.setMaxAge(0);
		     	response.addCookie(cookie);
		    }
		}
		
		// getSession creates a session if the request has none, so there is always one to
		// invalidate.
		request.getSession().invalidate();
		
		// The test holds when the exception's class is BadCredentialsException or one of its
		// superclasses, such as AuthenticationException itself. A subclass of
		// BadCredentialsException takes the /logout branch.
		if(exception.getClass().isAssignableFrom(BadCredentialsException.class))
		{
			new DefaultRedirectStrategy().sendRedirect(request, response, "/logout/invalidCredentials");
		}
		else
		{
			new DefaultRedirectStrategy().sendRedirect(request, response, "/logout");
		}
	}
	
 	private static final Logger st_logger = LogManager.getLogger(AuthenticationFailureHandler.class);
}
