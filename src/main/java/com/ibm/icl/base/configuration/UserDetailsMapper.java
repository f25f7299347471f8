package com.ibm.icl.base.configuration;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.Person;
import org.springframework.security.ldap.userdetails.PersonContextMapper;
import org.springframework.stereotype.Component;

/**
 * Implementation of the Context mapper. It preserves the mapping done earlier
 * by the super class (original implementation) and passes it on to the custom
 * User Details service.
 * 
 */
@Component
public class UserDetailsMapper extends PersonContextMapper {
	/**
	 * Injection of the implementation of the Agent User Details service
	 */
	@Autowired
	private AgentUserDetails artUserDetails;

	@Override
	public UserDetails mapUserFromContext(DirContextOperations ctx,
			String username, Collection<? extends GrantedAuthority> authorities) {
		Person p = (Person) super.mapUserFromContext(ctx, username, authorities);
		artUserDetails.setUser(p);
		
		return p;
	}
}
