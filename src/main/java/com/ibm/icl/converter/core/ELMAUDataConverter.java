package com.ibm.icl.converter.core;

import com.ibm.icl.converter.activity.ELMAULicenseActivity;
import com.ibm.icl.converter.activity.ILicenseActivity;
import com.ibm.icl.converter.data.UsageActivity;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This class contains the logic needed for processing the license activity logs for
 * the ELM-AU application.
 * </p>
 *
 */
public class ELMAUDataConverter implements IDataConverter {

	/** Logger for this class that will utilize log4j **/
	private static final Logger st_logger = LogManager.getLogger(ELMAUDataConverter.class);
	
	/** Private members **/
	private List<String> logLines = new ArrayList<>();
	

	public ELMAUDataConverter() {
		// No special code here needed for the constructor at this moment
	}

	@Override
	public int processActivities(List<String> listOfActivities) {
		try {
			this.logLines = listOfActivities;
			List<ILicenseActivity> listSortedLogLines = new ArrayList<>();
			for (String logLine : logLines) {
				// A line that fails to parse aborts the whole batch before anything is added.
				listSortedLogLines.add(obtainLicenseActivity(logLine));
			}
			
			// Sort the Activities on the basis of their associated activity time
			listSortedLogLines.sort(Comparator.comparing(ILicenseActivity::getActivityTime));
			
			for (ILicenseActivity currentLicenseActivity : listSortedLogLines) {
				UsageActivity licenseActivity = new UsageActivity();
				// Hyphen-separated fields from year down to second, taken from the activity's own
				// time.
				licenseActivity.setTime(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(currentLicenseActivity.getActivityTime()));
				licenseActivity.setFeature(currentLicenseActivity.getFeature());
				licenseActivity.setProduct(currentLicenseActivity.getProductName());
				licenseActivity.setElmRoleName(currentLicenseActivity.getJTSRoleName());
				licenseActivity.setType(currentLicenseActivity.getLicenseType().toString());
				licenseActivity.setUsername(currentLicenseActivity.getUsername());
				licenseActivity.setHost(currentLicenseActivity.getHostname());
				// The license count is reported as license hours, and product usage hours are
				// always zero.
				licenseActivity.setLicenseHours((double) currentLicenseActivity.getLicenseCount());
				licenseActivity.setProductUsageHours(0D);
				DataConversionManager.getInstance().getListOfActivities().add(licenseActivity);
			}
		} catch (Exception ex) {
			DataConversionManager.getInstance().setConversionStatus(false);
			st_logger.error(ex.getMessage(), ex);
		}
		// Set even after a failure. The method always returns 1, so failures show only through the
		// conversion status.
		DataConversionHandler.setLastConversionCycleEndTime(ZonedDateTime.now());
		return 1;
	}

	@Override
	public ILicenseActivity obtainLicenseActivity(String logLine) throws Exception {
		ELMAULicenseActivity currentLicenseActivity = new ELMAULicenseActivity();
		currentLicenseActivity.setDetails(logLine);
		return currentLicenseActivity;
	}

} // End of class ELMAUDataConverter
