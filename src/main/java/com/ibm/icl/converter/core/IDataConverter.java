package com.ibm.icl.converter.core;

import com.ibm.icl.converter.activity.ILicenseActivity;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * <p>
 * This interface defines the contract which is to be observed by all data converter classes
 * meant for processing various types of activities
 * </p>
 *
 */
public interface IDataConverter {

	/**
	 * This is the first method that has to be called once the data converter is initialized
	 * This would be responsible for accepting the list of records to be processed
	 *
	 * @param listOfActivities List of activities to process
	 * @return Processing result
	 */
	public int processActivities(List<String> listOfActivities);

	/**
	 * This is just a getter method that should be implemented by the relevant concrete classes
	 * which would return the applicable ILicenseActivity implementation class padded with details
	 * as passed in the String object above
	 *
	 * @param activityDetails Details to be captured
	 * @return Implementation class of ILicenseActivity
	 * @throws Exception Handle Exceptions for parsing
	 */
	public ILicenseActivity obtainLicenseActivity(String activityDetails) throws Exception;
	
	/**
	 * <p>
	 * This getter method would only be used by concrete classes implementing this interface for ELM-Floating data
	 * </p>
	 *
	 * @return Last Completed cycle's end time
	 */
	public default ZonedDateTime getTimeOfLastConversionCycle() {
		// Converters that do not track cycles report none.
		return null;
	}

	/**
	 * <p>
	 * This setter method can only be used to set the completed cycle's end time into a static private
	 * variable in the implementing class
	 * </p>
	 *
	 * @param endTime New end time of Server
	 */
	public default void setTimeOfLastConversionCycle(ZonedDateTime endTime) {
		// Implement your logic if needed
	}

	/**
	 * No-op by default; only converters that keep cycle state override it.
	 */
	public default void handleHistoricalConversionCycles(ZonedDateTime currentCycleEndTime) {
		// Implement your logic if needed
	}

} // End of interface IDataConverter
