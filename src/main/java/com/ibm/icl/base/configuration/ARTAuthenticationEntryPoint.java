/*
 * Handles an unauthenticated request under HTTP Basic by checking the caller itself. It takes a
 * verified username from the request, URL-decodes the Password request parameter as UTF-8 and
 * checks it through a fresh CustomAuthenticator. The request is then either forwarded again to its
 * own servlet path or refused with 401.
 */
package com.ibm.icl.base.configuration;

import com.ibm.icl.utilities.GenericUtilities;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class ARTAuthenticationEntryPoint implements AuthenticationEntryPoint 
{
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException 
	{
		String username = GenericUtilities.getVerifiedUsername(request);
		
		// A null username ends the request here with 401, before any password is read.
		if(null == username)
		{
			st_logger.error("The authentication failed for this request.");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		// Building a CustomAuthenticator reloads users only while the shared static list is still
		// empty. The check reads the stored password from files named after the username.
		boolean bIsPasswordValid = (new CustomAuthenticator()).validatePassword(username, URLDecoder.decode(request.getParameter("Password"), "UTF-8"));
		
		if(bIsPasswordValid)
		{
			request.getRequestDispatcher(request.getServletPath()).forward(request, response);
		}
		else
		{
			st_logger.error("The authentication failed for this request.");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
	
	private static final Logger st_logger = LogManager.getLogger(ARTAuthenticationEntryPoint.class);
}
