package com.ibm.icl.converter.activity;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;

/**
 * An interface to be implemented by the license feature usage classes corresponding to those hosted as part of the generator libraries.
 * Note, this interface needs to be implemented by any new library that needs an associated conversion utility to take its data into the
 * Jazz Reporting Service.
 */
public interface ILicenseActivity
{
	/**
	 * The defaults return null or neutral values, so each implementation overrides only what its
	 * log format supplies.
	 */
	public default EnumLicenseActivityType getType()
	{
		return null;
	}
	
	public default ZonedDateTime getStartTime()
	{
		return null;
	}
	
	public default ZonedDateTime getEndTime()
	{
		return null;
	}
	
	public default LocalDateTime getActivityTime()
	{
		return null;
	}
	
	public default String getIdentifier()
	{
		return null;
	}
	
	public default EnumDuplicateGrouping getDUPGroupSetting()
	{
		return null;
	}
	
	/**
	 * Both counts default to 1, so an implementation that does not track them counts as a single
	 * use.
	 */
	public default int getCheckoutCount()
	{
		return 1;
	}
	
	public default int getLicenseCount()
	{
		return 1;
	}
	
	public String getFeature();
	
	public String getProductName();
	
	public String getJTSRoleName();
	
	public EnumLicenseType getLicenseType();
	
	public String getUsername();
	
	public String getHostname();
	
	public default String getDisplay()
	{
		return null;
	}
	
	public default long getLingerPeriod()
	{
		// Zero means no linger period for formats that do not record one.
		return 0;
	}
	
	public default String getDenialDetail()
	{
		return null;
	}	

	//Setter-related functions.
	public default void setDetails(final String loggedDetails) throws Exception
	{
		
	}
	
	public default void setStartTime(ZonedDateTime dateTime)
	{
	}
	
	public default void setEndTime(ZonedDateTime dateTime)
	{
	}
	
	/**
	 * Implementations that do not take an end time from outside ignore it here.
	 */
	public default void setUTCEndTime(LocalDateTime dateTime)
	{
	}
	
	public default void setLicenseCount(int count)
	{	
	}
	
	public default void incrementCheckoutCount()
	{	
	}
	
	public default void decrementCheckoutCount()
	{	
	}
	
	public default boolean wasBeanActiveBeforeRestart()
	{
		// Defaults to false, so activities are never seen as active before a restart unless an
		// implementation records it.
		return false;
	}

	public default void markBeanActiveBeforeRestart(boolean indicator)
	{
	}
}
