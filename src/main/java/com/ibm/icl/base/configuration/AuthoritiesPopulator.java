/*
 * Supplies authorities for users found through LDAP. Whatever directory data or user name is
 * passed, the returned list holds exactly one authority, ROLE_ADMIN.
 */
package com.ibm.icl.base.configuration;

import java.util.ArrayList;
import java.util.List;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.stereotype.Component;

@Component
public class AuthoritiesPopulator implements LdapAuthoritiesPopulator
{
	@Override
	public List<GrantedAuthority> getGrantedAuthorities(DirContextOperations aUserData, String aUsername)
	{
		// A new list is built on each call, so one caller's changes never reach another.
		List<GrantedAuthority> userPermission		= new ArrayList<>();
		
		userPermission.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
		
		return userPermission;
	}
}
