package com.ibm.icl.base.configuration;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.accept.HeaderContentNegotiationStrategy;
import org.springframework.web.filter.CharacterEncodingFilter;

/**
 * The very first web configuration file that will be invoked by Spring security
 * in order to apply the URI based authorization checks for to be rendered
 * webpages. The components of the URIs and the user profiles for which they
 * should be available will have to be included in the configure(http) method
 * 
 */
@Configuration
@EnableWebSecurity
@ComponentScan("com.ibm.icl.base.configuration")
@Order(2)
public class GenericSecurityConfigurer extends
		WebSecurityConfigurerAdapter {

	/**
	 * SuccessHandler invoked if the end user provided a valid pair of
	 * credentials
	 */
	private AuthenticationSuccessHandler authenticationSuccessHandler;
	/**
	 * SuccessHandler invoked if the end user provided an invalid pair of
	 * credentials
	 */
	private SimpleUrlAuthenticationFailureHandler authenticationFailureHandler;
	/**
	 * SuccessHandler invoked if the end user initiated a logout request
	 */
	@Autowired
	private LogoutSuccessHandler logoutSuccessHandler;
	/**
	 * Authenticator for the AJAX requests
	 */
	@Autowired
	private AJAXRequestAuthenticator ajaxRequestAuthenticator;
	/**
	 * Environment Variable
	 */
	@Resource
	private Environment environment;

	/**
	 * Constructor based injection of the custom authentication success and
	 * failure handlers.
	 * 
	 * @param customSuccessHandler
	 * @param customFailureHandler
	 */
	@Autowired
	public GenericSecurityConfigurer(
			@Qualifier("customSuccessHandler") final AuthenticationSuccessHandler customSuccessHandler,
			@Qualifier("customFailureHandler") SimpleUrlAuthenticationFailureHandler customFailureHandler) {
		// Initiate the framework with instances of the custom authentication
		//and authorization services required
		this.authenticationSuccessHandler = customSuccessHandler;
		this.authenticationFailureHandler = customFailureHandler;
	}

	/**
	 * Registers the custom AuthenticationProvider
	 * 
	 * @param auth
	 * @throws Exception
	 */
	@Autowired
	public void configureGlobal(AuthenticationManagerBuilder auth)
			throws Exception {
		auth.authenticationProvider(new CustomAuthenticator());
	}

	/**
	 * Method where application specific authorization origin logic comes in
	 */
	@Override
	protected void configure(HttpSecurity http) throws Exception {
		http
				// Activate end user authentications (access tokens) here (expand
				//upon these file paths that are to be allowed for Page load/Script
				//and data/Style)
				.authorizeRequests()
				.antMatchers(HttpMethod.GET, "/login", "/js/**", "/images/**",
						"/stylesheets/**", "/fonts/**", "/logout/**",
						"/sessionExpired")
				.permitAll()
				// Activate all end user authorizations (authority assignment)
				.antMatchers("/**")
				.hasAuthority("LKSAdmin")
				// Everything else will require an authenticated, authorized
				//session to be used
				.anyRequest()
				.authenticated()

				// Form based login with the custom success and failure handlers
				.and()
				.formLogin()
				.loginPage("/login")
				.permitAll()
				.successHandler(authenticationSuccessHandler)
				.failureHandler(authenticationFailureHandler)

				// Enable HTTP Basic authentication
				.and()
				.httpBasic()

				// Logout handling: clear the authentication and delete the
				//session cookie. GET /logout stays a logout, as the main page's link
				//and the failure handler's redirect reach it
				.and()
				.logout()
				.logoutRequestMatcher(new AntPathRequestMatcher("/logout"))
				.logoutSuccessHandler(logoutSuccessHandler)
				.clearAuthentication(true)
				.deleteCookies("JSESSIONID")

				// X-Frame-Options - SAMEORIGIN will prevent clickjacking on the web
				//page
				.and()
				.headers()
				.frameOptions()
				.sameOrigin()

				// Disable the X-Content-Type-Options header
				.and()
				.headers()
				.contentTypeOptions()
				.disable()

				// CSRF protection: the pages send the session's token with every
				//form they post
				.and()
				.csrf()

				// Enforce HTTPS
				.and()
				.requiresChannel()
				.anyRequest()
				.requiresSecure()

				// Map the port for HTTP to HTTPS
				.and()
				.portMapper()
				.http(Integer.valueOf(environment.getProperty("HTTP_PORT")))
				.mapsTo(Integer.valueOf(environment.getProperty("HTTPS_PORT")))

				// Entry points for unauthenticated requests
				.and()
				.exceptionHandling()
				// Identification of Ajax request
				.defaultAuthenticationEntryPointFor(ajaxRequestAuthenticator,
						ajaxRequestMatcher())
				// Identification of Non-Ajax request
				.defaultAuthenticationEntryPointFor(
						new LoginUrlAuthenticationEntryPoint("/login"),
						new MediaTypeRequestMatcher(
								new HeaderContentNegotiationStrategy(),
								new MediaType[] { MediaType.TEXT_HTML }))

				// Session Fixation Protection Strategy - a new session id on every
				//authentication, HTTP Basic included
				.and().sessionManagement().sessionFixation().changeSessionId();

		// Enable the UTF8 Charset in the request filter
		CharacterEncodingFilter characterEncodingFilter = new CharacterEncodingFilter();
		characterEncodingFilter.setEncoding("UTF-8");
		characterEncodingFilter.setForceEncoding(true);
		http.addFilterBefore(characterEncodingFilter,
				CsrfFilter.class);
	}

	@Bean
	public RequestMatcher ajaxRequestMatcher() {
		return new RequestHeaderRequestMatcher("X-Requested-With",
				"XMLHttpRequest");
	}
}
