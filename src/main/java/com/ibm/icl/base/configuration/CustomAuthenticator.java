/*
 * Authenticates logins against the static listOfUsers, loaded from Users.properties where each key
 * is a user name and its value that user's role. authenticate first finds the user by name, then
 * compares the given password with one read back through GenericUtilities from per-user keystore,
 * IV and cipher files. On success it returns a token with the role as its only authority.
 * ARTAuthenticationEntryPoint also calls validatePassword directly, and every instance shares the
 * same user list.
 */
package com.ibm.icl.base.configuration;

import com.ibm.icl.utilities.GenericUtilities;
import com.ibm.icl.utilities.GetResourcesFromBundles;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticator implements AuthenticationProvider
{
	public CustomAuthenticator()
	{
		initialize();
	}
	
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException 
	{
		// Clears any failure message left by GenericAuthenticationFailureHandler, so each attempt
		// starts with none.
		GenericUtilities.setErrorMessage(null);
		String username = authentication.getName();
		
		// Names match exactly and case-sensitively.
		Optional<User> userOptional = listOfUsers.stream().filter(p -> p.name.equals(username)).findAny();
		
		if(!userOptional.isPresent())
        {
			// The localized text takes the user name as argument {0}. The same message is used for
			// an unknown user and for a wrong password, so the reply does not show which check
			// failed.
			String message = GetResourcesFromBundles.GetResource(st_LoginPageLocale, "userIdOrPasswordIsIncorrect");
			String formattedMessage = MessageFormat.format(message, username);
            throw new BadCredentialsException(formattedMessage);
        }
		
		String password  = authentication.getCredentials().toString();
		
		if(!validatePassword(username, password))
		{
			String message = GetResourcesFromBundles.GetResource(st_LoginPageLocale, "userIdOrPasswordIsIncorrect");
			String formattedMessage = MessageFormat.format(message, username);
			throw new BadCredentialsException(formattedMessage);
		}
		
		List<GrantedAuthority> grantedAuthorities	= new ArrayList<>();
	    grantedAuthorities.add(new SimpleGrantedAuthority(userOptional.get().role));
	    // The plain password stays in the returned token as its credentials.
	    Authentication grantedAuthentication = new UsernamePasswordAuthenticationToken(username, password, grantedAuthorities);
	    
	    st_logger.debug("User \"" + username + "\" has authenticated successfully.");
		
	    return grantedAuthentication;
	}

	@Override
	public boolean supports(Class<?> authentication)
	{
		 // Only the exact token class qualifies; equals rejects subclasses of
		 // UsernamePasswordAuthenticationToken.
		 return authentication.equals(UsernamePasswordAuthenticationToken.class);
	}
	
	private void initialize()
	{
		// A non-empty list means an earlier instance already loaded it. An empty or unreadable
		// file leaves the list empty, so the next instance tries again.
		if(0 < listOfUsers.size())
		{
			return;
		}
		
		st_logger.info("Initializing the Custom Authentication metadata");
		try
		{
			Parameters params = new Parameters();
			
			String filePath = System.getProperty("ICLAGENT_HOME") + File.separator + "Data" + File.separator + "Users" + File.separator + "Users.properties"; 
			
			FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
																	.configure(params.properties().setFile(Paths.get(filePath).normalize().toFile()).setEncoding("UTF-8"));
			
			Configuration config	= builder.getConfiguration();
			
			Iterator<String> iterator	= config.getKeys(); 
			
			while(iterator.hasNext())
			{
				String key			= iterator.next();
				
				// Keys come in file order, and the value becomes the granted authority, e.g. a
				// line admin=ROLE_ADMIN. A key listed twice gives a list value, so the cast throws
				// and loading stops at that key, keeping the users already added.
				listOfUsers.add(new User(key, (String)config.getProperty(key)));
			}
		}
		catch(Exception ex)
		{
			st_logger.error(ex.getMessage());
			st_logger.error(ex.getStackTrace());
		}
	}
	
	
	public boolean validatePassword(String userName, String userPassword)
	{
		try 
		{
			// readPassword returns null for a name whose files would fall outside Data/Users, and
			// that becomes false here; an exception while reading also gives false.
			String storedPassword = readPassword(userName);

			if(null == storedPassword)
			{
				return false;
			}
			
			// String.equals is case-sensitive, and a null userPassword never matches.
			if(!storedPassword.equals(userPassword))
			{
				return false;
			}
		} 
		catch (Exception ex) 
		{
			st_logger.error(ex.getMessage());
			st_logger.error(ex.getStackTrace());
			return false;
		}
		
		return true;
	}
	
	private String readPassword(String userName)
	{
		// This folder is built from GenericUtilities.st_AgentHomePath, while initialize builds its
		// path from the ICLAGENT_HOME system property.
		String pathToKeyFolder					= GenericUtilities.st_AgentHomePath + File.separator + "Data" + File.separator + "Users";
		String pathToPasswordKeystoreFile		= pathToKeyFolder + File.separator + userName + "_KeyStore.bin";
		String pathToPasswordIVFile				= pathToKeyFolder + File.separator + userName + "_IV.bin";
		String pathToPasswordCipherFile			= pathToKeyFolder + File.separator + userName + "_Cipher.bin";
		
		// The user name goes straight into the file names, so each path is checked after
		// normalizing. For the name "../x", the keystore path becomes Data/x_KeyStore.bin, which
		// is outside Data/Users, so null is returned.
		if(!isInsideFolder(pathToKeyFolder, pathToPasswordKeystoreFile)
				|| !isInsideFolder(pathToKeyFolder, pathToPasswordIVFile)
				|| !isInsideFolder(pathToKeyFolder, pathToPasswordCipherFile))
		{
			return null;
		}
		
		return GenericUtilities.readPassword("Users===" + userName, pathToPasswordKeystoreFile, pathToPasswordIVFile, pathToPasswordCipherFile);
	}
	
	private static boolean isInsideFolder(String folderPath, String filePath)
	{
		Path folder	= Paths.get(folderPath).toAbsolutePath().normalize();
		Path file	= Paths.get(filePath).toAbsolutePath().normalize();
		
		// Path.startsWith compares whole name elements, so Data/UsersOld/a is not inside
		// Data/Users, and the folder itself is excluded.
		return file.startsWith(folder) && !file.equals(folder);
	}
	
	/**
	 * Returns true only for a name in the loaded list, using the same exact, case-sensitive match
	 * as authenticate.
	 */
	public boolean verifyUsername(String username)
	{
		Optional<User> userOptional = listOfUsers.stream().filter(p -> p.name.equals(username)).findAny();
		
		if(userOptional.isPresent())
        {
			return true;
        }
		
		return false;
	}
	
	private static class User
	{
		private String name;
		private String role;
		
		public User(String name, String role)
		{
			this.name	= name;
			this.role	= role;
		}
	}
	
	/**
	 * Chooses the bundle language for the login error message. It is public and static, so
	 * changing it affects every later failed login.
	 */
	public static Locale st_LoginPageLocale = Locale.getDefault();
	
	private static List<User> listOfUsers = new ArrayList<>();
	
	private static final Logger st_logger = LogManager.getLogger(CustomAuthenticator.class);
}
