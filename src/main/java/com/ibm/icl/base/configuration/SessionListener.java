package com.ibm.icl.base.configuration;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SessionListener implements HttpSessionListener {
	private static final Logger st_logger = LogManager.getLogger(SessionListener.class);

	
	
	@Override
	public void sessionCreated(HttpSessionEvent se) {
		// Method implementation to be placed upon a requirement to include the
		//statistics about the creation of a new session 
	}
	
	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
	}

}
