/*
 * Builds the first-ordered security filter chain, limited to paths under /art/. Every request
 * there must be authenticated through HTTP Basic, failures go to ARTAuthenticationEntryPoint,
 * HTTPS is required and request parameters are decoded as UTF-8. CustomAuthenticator is registered
 * as the authentication provider.
 */
package com.ibm.icl.base.configuration;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.web.filter.CharacterEncodingFilter;

@Configuration
@EnableWebSecurity
@ComponentScan(basePackages = "com.ibm.icl.base.configuration")
@Order(1)
public class ARTSecurityConfigurer extends WebSecurityConfigurerAdapter
{
	@Autowired
	private ARTAuthenticationEntryPoint artAuthenticationEntryPoint;
	
	@Resource
	private Environment environment;
	
	@Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception
	{
	    // Registers an instance made here, but its user list is static, so it is the same list the
	    // other instances use.
	    auth.authenticationProvider(new CustomAuthenticator());
	}
	
	@Override
    protected void configure(HttpSecurity http) throws Exception
    {
		// Plain-HTTP requests are redirected to HTTPS using the HTTP_PORT to HTTPS_PORT mapping
		// from the environment. Integer.valueOf throws if either property is absent or not a
		// number, so the chain can't be built without both.
		http.antMatcher("/art/**")
        .authorizeRequests()
        .anyRequest()
        .authenticated()
		.and()
		.httpBasic()
		.authenticationEntryPoint(artAuthenticationEntryPoint)
		.and()
		.csrf()
		.disable()
        .requiresChannel()
        .anyRequest()
        .requiresSecure()
        .and()
        .portMapper()
        .http(Integer.valueOf(environment.getProperty("HTTP_PORT")))
        .mapsTo(Integer.valueOf(environment.getProperty("HTTPS_PORT")));
		
		CharacterEncodingFilter characterEncodingFilter = new CharacterEncodingFilter();
        characterEncodingFilter.setEncoding("UTF-8");
        // Forcing makes UTF-8 override any encoding the client declared. Placing the filter at the
        // CsrfFilter position runs it before later filters read parameters such as Password.
        characterEncodingFilter.setForceEncoding(true);
        
        http.addFilterBefore(characterEncodingFilter, CsrfFilter.class);
    }
}
