/*
 * Spring MVC interceptor whose pre-handle hook lets every request go on to its handler without
 * checks or changes.
 */
package com.ibm.icl.base.configuration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class RequestHandlerInterceptor extends HandlerInterceptorAdapter {

	private static final Logger st_logger = LogManager.getLogger(RequestHandlerInterceptor.class);

	/**
	 * Always returns true, so the dispatcher carries on to the handler; a false return would stop
	 * the request here.
	 */
	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		// All requests are allowed through
		return true;
	}
}
