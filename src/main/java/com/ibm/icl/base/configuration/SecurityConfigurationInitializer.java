package com.ibm.icl.base.configuration;

import org.springframework.security.web.context.AbstractSecurityWebApplicationInitializer;

/**
 * Extends the AbstractSecurityWebApplicationInitializer class so that the
 * Spring Security filter chain is registered with the servlet container.
 * 
 */
public class SecurityConfigurationInitializer extends AbstractSecurityWebApplicationInitializer {
	
}
