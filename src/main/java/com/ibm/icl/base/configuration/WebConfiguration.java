package com.ibm.icl.base.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

/**
 * The web configuration of the agent. The agent's configuration file is a property source, so the
 * security configurers read HTTP_PORT, HTTPS_PORT and SESSION_TIMEOUT from the environment.
 */
@Configuration
@EnableWebMvc
@ComponentScan("com.ibm.icl")
@PropertySource("file:${ICLAGENT_HOME}/conf/AgentConfiguration.properties")
public class WebConfiguration implements WebMvcConfigurer {

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new RequestHandlerInterceptor());
		registry.addInterceptor(new CSRFRequestHandler());
	}

	/**
	 * Resolves the views "Login" and "Main" to their JSP pages.
	 */
	@Bean
	public ViewResolver viewResolver() {
		return new InternalResourceViewResolver("/WEB-INF/views/", ".jsp");
	}

	@Bean
	public MultipartResolver multipartResolver() {
		return new StandardServletMultipartResolver();
	}
}
