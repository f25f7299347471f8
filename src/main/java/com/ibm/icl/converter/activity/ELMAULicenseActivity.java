package com.ibm.icl.converter.activity;

import java.io.File;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents the configuration details for a product/plugin license configured
 * through an ELM Authorized User model in which a user must be associated with
 * the license allotted in order to grant usage.
 */
public class ELMAULicenseActivity implements ILicenseActivity
{
	/**
	 * Constructor for an instance of the <i>ELMAULicenseActivity</i> class.
	 */
	public ELMAULicenseActivity()
	{
		//Set the Locale to the default from the JVM
		datetimeFormatter = datetimeFormatter.withLocale(Locale.getDefault());
		
		//Load configuration if needed
		if (null == st_mapCALProductRole)
		{
			// The empty map goes in before loading so that a failed load still leaves a map to
			// look up in, and later instances skip the reload because the field is no longer null.
			st_mapCALProductRole = new MapConfiguration(new HashMap<>());
			loadProperties();			
		}
	}
	
	/**
	 * Constructor for an instance of the <i>ELMAULicenseActivity</i> class.
	 * 
	 * @param feature The value of the feature node from the XML file.
	 * @param productName The identifier of the product/plugin on which tracking is being done.
	 * @param jtsroleName The name/identifier of the user group which is allowed to access this resource (as managed by the JTS).
	 * @param licenseType The type of the feature being tracked.
	 * @param userName The user's login/userid that is trying to access this resource.
	 * @param hostName The client FQDN/host/IPv4 on which the client is trying to execute the command.
	 * @param endTime The instant of time, expressed in ISO format, at which the expiration occurs.
	 */
	public ELMAULicenseActivity(String feature, String productName, String jtsroleName, String licenseType, String userName, String hostName, String endTime)
	{
		this.feature = feature;
		this.product = productName;
		this.elmRole = jtsroleName;
		// valueOf needs the exact constant name and throws for any other text, including different
		// case.
		this.licenseType = EnumLicenseType.valueOf(licenseType);
		this.userId = userName;
		this.hostname = hostName;
		
		//Set the Locale to the default from the JVM
		datetimeFormatter = datetimeFormatter.withLocale(Locale.getDefault());
		// The text must match the pattern exactly, ending in a literal Z; the Z is not read as an
		// offset, so no zone conversion happens.
		endDateTime = LocalDateTime.parse(endTime, datetimeFormatter);
	}
	
	/**
	 * Method used to set this ELM AU license activities start and/or end details against an already constructed shell.
	 * 
	 * @param loggedDetails The string that needs to be parsed and then assigned for this log file data.
	 * @throws Exception In case of issues.
	 */
	@Override
	public void setDetails(final String loggedDetails) throws Exception
	{
		// Fields are read by position; field 3 and anything past field 7 are ignored, and fields
		// missing from a short line leave their values unchanged.
		String[] details = loggedDetails.split(",");
		
		//Read each of the parsed log entries and populate the corresponding variable.
		for (int iLoopCounter = 0; iLoopCounter < details.length; iLoopCounter++)
		{
			String currentGroup = details[iLoopCounter].trim();
			switch (iLoopCounter)
			{
				//Pick up the expiry date/time.
				case 0:
					endDateTime = LocalDateTime.parse(currentGroup, datetimeFormatter);
					break;
				
				//Pick up the user.
				case 1:
					userId = currentGroup;
					break;
				
				//Pick up the client hostname.
				case 2:
					hostname = currentGroup;
					break;
				
				//Pick up the product/plugin name.
				case 4:
					// This must run before field 6, which builds on the feature this call sets.
					determineProductName(currentGroup);
					break;
				
				//Pick up the JTS role being granted.
				case 5:
					elmRole = currentGroup;
					break;
				
				//Pick up the trial/production configurator flag
				case 6:
					// "1" marks a trial licence; any other value is treated as production. For a
					// feature "A B" and flag "0" the result is "JAZZ_AUTHORIZED_USER_A_B".
					if (currentGroup.equals("1"))
						feature = "JAZZ_AUTHORIZED_USER_TRIAL_" + feature;
					else
						feature = "JAZZ_AUTHORIZED_USER_" + feature;
					feature = feature.replaceAll(" ", "_");
					break;
				
				//Pick up the count of licenses.
				case 7:
					// Non-numeric text throws NumberFormatException out of setDetails.
					noOfLicenses = Integer.valueOf(currentGroup);
					break;
					
				//Do nothing for the rest of the data.
				default:
				 	break;
			}
		}

		//This is an ELM authorized user license so let's set the type.
		licenseType = EnumLicenseType.ELM_AU;
	}
	
	/**
	 * Spaces become underscores before the lookup, so "A B" is looked up as "A_B". When the key is
	 * mapped, feature and product both take the mapped value; otherwise both take "A_B".
	 */
	private void determineProductName(final String product)
	{
		final String modifiedProductName = product.replaceAll(" ", "_");
		feature = (String)st_mapCALProductRole.getProperty(modifiedProductName);
		if (null == feature)
		{
			feature = modifiedProductName;
			this.product = modifiedProductName;
		}
		else
		{
			this.product = feature;
		}
	}
	
	/**
	 * The method used for loading in the various properties file entries.
	 */
	private void loadProperties()
	{
		try
		{
			//Initialize the configuration for the property file.
			final Parameters params = new Parameters();
			// If ICLAGENT_HOME is unset, the path starts with "null" and loading ends in the catch
			// below.
			final String filePath = System.getProperty("ICLAGENT_HOME") + //$NON-NLS-1$
						             File.separator +
						            "conf" + //$NON-NLS-1$
						            File.separator +
									"JazzProductToApplication.properties"; //$NON-NLS-1$			
			final FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
																					 .configure(params.properties()
																					 				  .setFile(Paths.get(filePath).normalize().toFile())
																					 				  .setEncoding("UTF-8")); //$NON-NLS-1$
	
			// A missing or unreadable file throws here and is handled by the catch.
			final Configuration config = builder.getConfiguration();
			// This replaces the empty placeholder for every instance, because the field is static.
			st_mapCALProductRole = config;
		}
		//Something went wrong.
		catch (Exception ex)
		{ //Log the exception.
		  // The failure is only logged, so construction still succeeds with an empty mapping and
		  // unmapped product names.
		  st_logger.error(ex.getMessage());
		  st_logger.error(ex.getStackTrace());
		}
	}
	
	@Override
	public String getFeature()
	{
		return this.feature;
	}
	
	@Override
	public String getProductName()
	{
		return this.product;
	}
	
	@Override
	public String getJTSRoleName()
	{
		return this.elmRole;
	}
	
	@Override
	public EnumLicenseType getLicenseType()
	{
		return this.licenseType;
	}

	@Override
	public ZonedDateTime getEndTime()
	{
		// The expiry is exposed as a LocalDateTime through getActivityTime instead.
		return null;
	}

	@Override
	public LocalDateTime getActivityTime()
	{
		return this.endDateTime;
	}
	
	@Override
	public String getUsername()
	{
		return userId;
	}
	
	@Override
	public String getHostname()
	{
		return hostname;
	}
	
	@Override
	public int getLicenseCount()
	{
		// Stays 0 unless setDetails reads field 7; the argument constructor never sets it.
		return noOfLicenses;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Feature :- ").append(feature).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Role :- ").append(elmRole).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("User :- ").append(userId).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Host :- ").append(hostname).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("End :- ").append(endDateTime).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString();
	}
	
	//Variables
	private LocalDateTime endDateTime = null; 
	private String userId = null;
	private String feature = null;
	private String product = null;
	private EnumLicenseType licenseType = null;
	private String hostname = null;
	private String elmRole = null;
	private int noOfLicenses = 0;
	/**
	 * Shared by all instances and loaded only by the first no-argument constructor.
	 */
	private static Configuration st_mapCALProductRole = null;
	
	//Constants
	private static DateTimeFormatter datetimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$

	//Logging
	private static final Logger st_logger = LogManager.getLogger(ELMAULicenseActivity.class);
}
