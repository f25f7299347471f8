/*
 * A Spring MVC interceptor whose pre-handle step returns true for every request. Each request
 * therefore always continues to its handler, and the response is not touched here.
 */
package com.ibm.icl.base.configuration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class CSRFRequestHandler extends HandlerInterceptorAdapter
{
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception
    {
    	return true;
    }
	
	private static final Logger st_logger = LogManager.getLogger(CSRFRequestHandler.class);
}
