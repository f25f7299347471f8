package com.ibm.icl.converter.activity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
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
 * through an ELM Floating model in which any user can be associated with the 
 * license allotted in order to grant usage.
 */
public class ELMFloatingLicenseActivity implements ILicenseActivity
{
	/**
	 * Constructor for an instance of the <i>ELMFloatingLicenseActivity</i> class.
	 */
	public ELMFloatingLicenseActivity()
	{
		//Set the Locale to the default from the JVM
		datetimeFormatter = datetimeFormatter.withLocale(Locale.getDefault());
		
		//Load configuration if needed
		if (null == st_mapCALProductRole)
		{
			// The placeholder keeps lookups working if loading fails, and the non-null field stops
			// later instances from reloading.
			st_mapCALProductRole = new MapConfiguration(new HashMap<>());
			loadProperties();
		}
	}
	
	/**
	 * Constructor for an instance of the <i>ELMFloatingLicenseActivity</i> class.
	 * 
	 * @param feature The value of the feature node from the XML file.
	 * @param productName The identifier of the product/plugin on which tracking is being done.
	 * @param jtsroleName The name/identifier of the user group which is allowed to access this resource (as managed by the JTS).
	 * @param licenseType The type of the feature being tracked.
	 * @param userName The user's login/userid that is trying to access this resource.
	 * @param hostName The client FQDN/host/IPv4 on which the client is trying to execute the command.
	 * @param activityType The type of the activity - checkout, checkin, denied, start.
	 * @param startTime The instant of time, expressed in ISO format, at which the start occurs.
	 * @param endTime The instant of time, expressed in ISO format, at which the end occurs.
	 * @param checkOutCount The count (as cited by the log) for the number of times checkouts have occurred.
	 * @param licenseCount The present count of the licenses being consumed (not stored).
	 * @param lingerPeriod The linger period of the client (not stored).
	 * @param identifier A unique token used for grouping this activity against client torn-downs and multiple checkins.
	 */
	public ELMFloatingLicenseActivity(String feature, String productName, String jtsroleName, String licenseType, String userName, String hostName,
			String activityType, String startTime, String endTime, int checkOutCount, int licenseCount, int lingerPeriod, String identifier)
	{
		this.feature = feature;
		this.product = productName;
		this.elmRole = jtsroleName;
		this.licenseType = EnumLicenseType.valueOf(licenseType);
		this.userId = userName;
		this.hostname = hostName;
		this.activityType = EnumLicenseActivityType.valueOf(activityType);
		
		//Set the Locale to the default from the JVM
		datetimeFormatter = datetimeFormatter.withLocale(Locale.getDefault());
		this.startDateTime = LocalDateTime.parse(startTime, datetimeFormatter);
		this.endDateTime = LocalDateTime.parse(endTime, datetimeFormatter);
		
		// Values above 32767 wrap around; for example, 40000 becomes -25536. licenseCount and
		// lingerPeriod are accepted but not kept.
		this.noOfCheckOuts = (short)checkOutCount;
		
		this.identifier = identifier;
	}
	
	/**
	 * Method used to set this ELM floating license activities start and/or end details against an already constructed shell.
	 * 
	 * @param loggedDetails The string that needs to be parsed and then assigned for this log file data.
	 * @throws Exception In case of issues.
	 */
	@Override
	public void setDetails(final String loggedDetails) throws Exception
	{
		// Fields are read by position; fields 4, 6 and anything past 7 are ignored.
		String[] details = loggedDetails.split(",");
		
		//Read each of the parsed log entries and populate the corresponding variable.
		for (int iLoopCounter = 0; iLoopCounter < details.length; iLoopCounter++)
		{
			String currentGroup = details[iLoopCounter].trim();
			switch (iLoopCounter)
			{				
				//Pick up the client URI and take the host from it.
				case 0:
					// A malformed URI throws URISyntaxException out of setDetails, and getHost
					// gives null for a URI with no host part.
					URI uri = new URI(currentGroup);
					hostname = uri.getHost();
					break;
				
				//Pick up the start date/time.
				case 1:
					startDateTime = LocalDateTime.parse(currentGroup, datetimeFormatter);
					break;
				
				//Pick up the end date/time.
				case 2:
					endDateTime = LocalDateTime.parse(currentGroup, datetimeFormatter);
					break;
				
				//Pick up the CALID and determine the product name.
				case 3:
					// If no key matches, feature, product and role keep their earlier values.
					determineProductName(currentGroup);
					break;
				
				//Pick up the user.
				case 5:
					userId = currentGroup;
					break;
				
				//Pick up the activity.
				case 7:
					// Any action other than "checkout" counts as a checkin.
					if (currentGroup.equals("checkout"))
						activityType = EnumLicenseActivityType.CHECKOUT;
					else
					{
						activityType = EnumLicenseActivityType.CHECKIN;
						// A checkin takes its start from the end read in field 2, so it covers no
						// time span.
						startDateTime = endDateTime;
					}
					break;
				
				//Do nothing for the rest of the data.
				default:
					break;
			}
		}

		//This is an ELM floating license so let's set the type.
		licenseType = EnumLicenseType.ELM_FLOATING;
		
		// Checkouts and checkins for the same feature and user share this identifier, so they can
		// be grouped together.
		identifier = feature + "_" + userId;
	}
	
	private void determineProductName(final String CALId)
	{
		final Iterator<String> mapIterator = st_mapCALProductRole.getKeys();
		while (mapIterator.hasNext())
		{
			final String key = mapIterator.next();
			// Together the two tests mean the CALID starts with the key. The loop does not stop at
			// the first match, so the last matching key in iteration order wins.
			if (CALId.contains(key) && (0 >= CALId.indexOf(key)) )
			{	
				final String value = st_mapCALProductRole.getString(key);	
				// Each mapped value must hold "product,role"; "P,R" gives product P, feature
				// JAZZ_FLOATING_P and role R. A value without a comma throws when index 1 is read.
				this.product = value.split(",")[0];	
				this.feature = "JAZZ_FLOATING_" + this.product;
				this.elmRole = value.split(",")[1];
			}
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
			final String filePath = GenericUtilities.st_AgentHomePath +
									File.separator +
							        "conf" + //$NON-NLS-1$
							        File.separator +
									"JazzProductToApplication.properties"; //$NON-NLS-1$			
			final FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
																					 .configure(params.properties()
																					 				  .setFile(Paths.get(filePath).normalize().toFile())
																					 				  .setEncoding("UTF-8")); //$NON-NLS-1$
	
			final Configuration config = builder.getConfiguration();
			// The entries are copied into the existing map rather than replacing it, so the field
			// stays a MapConfiguration.
			st_mapCALProductRole.copy(config);
		}
		//Something went wrong.
		catch (Exception ex)
		{ //Log the exception.
		  // The failure is only logged, so no CALID will match and product details stay unset.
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
	
	/**
	 * The time was parsed from text ending in a literal Z, without any zone conversion.
	 */
	@JsonProperty("startTime")
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'")
	public LocalDateTime getUTCStartTime()
	{
		return this.startDateTime;
	}
	
	@Override
	public EnumLicenseType getLicenseType()
	{
		return this.licenseType;
	}
	
	@JsonProperty("endTime")
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'")
	public LocalDateTime getUTCEndTime()
	{
		return this.endDateTime;
	}
	
	@Override
	public EnumLicenseActivityType getType()
	{
		return this.activityType;
	}
	
	@Override
	public String getIdentifier()
	{
		return this.identifier;
	}
	
	@Override
	public String getUsername()
	{
		return this.userId;
	}
	
	@Override
	public String getHostname()
	{
		return this.hostname;
	}
	
	@Override
	public int getCheckoutCount()
	{
		// Widened from the stored short, so a wrapped negative count shows here as negative.
		return this.noOfCheckOuts;
	}
	
	//Setter functions
	public void setUTCStartTime(LocalDateTime dateTime)
	{
		startDateTime = dateTime;
	}

	@Override
	public void setUTCEndTime(LocalDateTime dateTime)
	{
		endDateTime = dateTime;
	}

	@Override
	public void decrementCheckoutCount()
	{
		// There is no lower bound, so repeated calls can drive the count below zero.
		this.noOfCheckOuts--;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Identifier :- ").append(identifier).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Action :- ").append(activityType).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Feature :- ").append(feature).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Product :- ").append(product).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Role :- ").append(elmRole).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("User :- ").append(userId).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Host :- ").append(hostname).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Start :- ").append(startDateTime).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("End :- ").append(endDateTime).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("COC :- ").append(noOfCheckOuts); //$NON-NLS-1$
		return sb.toString();
	}
	
	//Variables
	private LocalDateTime startDateTime = null;
	private LocalDateTime endDateTime = null;
	private EnumLicenseActivityType activityType = null;
	private String userId = null;
	private String feature = null;
	private String product = null;
	private EnumLicenseType licenseType = null;
	private String hostname = null;
	private String elmRole = null;
	private String identifier = null;
	/**
	 * Starts at 1, so each activity counts as one checkout until it is decremented.
	 */
	private short noOfCheckOuts = 1;
	private static MapConfiguration st_mapCALProductRole = null;
	
	//Constants
	private static DateTimeFormatter datetimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
	
	//Logging
	private static final Logger st_logger = LogManager.getLogger(ELMFloatingLicenseActivity.class);
}
