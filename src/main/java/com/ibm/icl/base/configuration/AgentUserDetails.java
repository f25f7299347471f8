package com.ibm.icl.base.configuration;

import org.springframework.security.ldap.userdetails.Person;
import org.springframework.stereotype.Component;

/**
 * Holds the LDAP user that UserDetailsMapper hands on after mapping it from the directory.
 */
@Component
public class AgentUserDetails {

	public void setUser(Person user) {
		this.user = user;
	}

	private Person user = null;
}
