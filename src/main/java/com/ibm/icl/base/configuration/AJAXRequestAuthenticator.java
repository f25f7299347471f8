/*
 * Answers requests that reach the security layer without authentication. It prints a marker to
 * standard output, then replies 401 Unauthorized when the session id the client sent is not valid,
 * and otherwise leaves the response as it is.
 */
package com.ibm.icl.base.configuration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class AJAXRequestAuthenticator implements AuthenticationEntryPoint 
{
	public void commence(HttpServletRequest request,HttpServletResponse response,AuthenticationException authException) throws IOException, ServletException
    {	
    	System.out.println("jsr");
        // A request that named no session id counts as not valid here, and so does one whose
        // session no longer exists.
        if (!request.isRequestedSessionIdValid()) 
        {
	    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }	
    	
    private static final Logger st_logger = LogManager.getLogger(AJAXRequestAuthenticator.class);
}
