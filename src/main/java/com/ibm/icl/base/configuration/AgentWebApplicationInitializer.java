package com.ibm.icl.base.configuration;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the agent in the servlet container: one web application context built from
 * WebConfiguration, served by a DispatcherServlet at "/", with the agent's context and session
 * listeners. SecurityConfigurationInitializer adds the security filter chain beside it.
 */
public class AgentWebApplicationInitializer implements WebApplicationInitializer {

	@Override
	public void onStartup(ServletContext servletContext) {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(WebConfiguration.class);

		servletContext.addListener(new ApplicationContextLoaderListener(context));
		servletContext.addListener(new SessionListener());

		ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher", new DispatcherServlet(context));
		dispatcher.setLoadOnStartup(1);
		dispatcher.addMapping("/");
		// ImportLicenseFile takes the uploaded license file as a multipart part
		dispatcher.setMultipartConfig(new MultipartConfigElement(""));
	}
}
