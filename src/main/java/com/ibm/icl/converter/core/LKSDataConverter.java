/*
 * Turns license-server log lines into hourly usage, peak and denial records. processActivities
 * parses each line with a regular expression and keeps an hour-aligned window. It dispatches lines
 * inside the window to handlers that update static maps of open checkouts and denials. When a line
 * falls past the window, it closes the window by calling computeUsage, consolidatePeakValues,
 * generateDenialInformation, resetDataStructures and purgeActivities in that order, then moves the
 * window forward. The conversion state is static, so it outlives any one instance, and it can be
 * saved and restored through the static getters and setters.
 */
package com.ibm.icl.converter.core;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.converter.activity.EnumDuplicateGrouping;
import com.ibm.icl.converter.activity.EnumLicenseActivityType;
import com.ibm.icl.converter.activity.EnumLicenseType;
import com.ibm.icl.converter.activity.ILicenseActivity;
import com.ibm.icl.converter.activity.LKSLicenseActivity;
import com.ibm.icl.converter.data.ConcurrentPeakUsage;
import com.ibm.icl.converter.data.DenialActivity;
import com.ibm.icl.converter.data.Server;
import com.ibm.icl.converter.data.UsageActivity;
import com.ibm.icl.converter.data.UserHost;
import com.ibm.icl.lks.licenses.License;
import com.ibm.icl.lks.licenses.LicenseFileParser;
import com.ibm.icl.lks.licenses.LicenseManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every instance shares the maps and the last cycle end time, because these are static fields
 * declared at the end of the class; only the window bounds are per instance.
 */
public class LKSDataConverter implements IDataConverter {

	/**
	 * Returns 1 when the batch is consumed, including after an exception has been logged. Returns
	 * 0 when the current hour window has not ended yet, and -1 when a SWITCH-TO line sends reading
	 * to another log file. On the first run the list is modified in place, so it must be mutable.
	 */
	@Override
	public int processActivities(List<String> listOfActivities) {
		try {
			List<String> logLines = listOfActivities;
			// With no saved cycle end, the window is built from the current time; otherwise it
			// resumes at the saved value.
			if(null == timeOfLastConversionCycleEndTime) {
			    conversionStartTime = ZonedDateTime.now();
			} else {
			    conversionStartTime = timeOfLastConversionCycleEndTime;
			}
			// Only the zone changes here, not the instant. Truncation then gives a one-hour
			// window, for example 14:37:12Z becomes [14:00, 15:00).
			conversionStartTime = conversionStartTime.withZoneSameInstant(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("UTC"));
			st_logger.debug("Start Time adjusted to GMT :- " + conversionStartTime);
			conversionStartTime = conversionStartTime.truncatedTo(ChronoUnit.HOURS);
			st_logger.debug("Start Time adjusted to GMT :- " + conversionStartTime);
			conversionEndTime = conversionStartTime.plusHours(1);
			st_logger.debug("End Time :- " + conversionEndTime);

			// First run only: leading START lines are removed until the first other line. If every
			// line is START, the list ends up empty and the method returns 1 with nothing
			// converted.
			if(null == timeOfLastConversionCycleEndTime) {
			    boolean areThereOnlyStartLines = true;
			    Iterator<String> iterator = logLines.iterator();
			    while(iterator.hasNext()) {
			       ILicenseActivity currentLicenseActivity = obtainLicenseActivity(iterator.next());
			       if(!currentLicenseActivity.getType().equals(EnumLicenseActivityType.START)) {
			           areThereOnlyStartLines = false;
			           break;
			       } else {
			           iterator.remove();
			       }
			    }
			    if(areThereOnlyStartLines) {
			        return 1;
			    }
			}
			// On the first run, a first line carrying the server-start marker text is dropped as
			// well.
			if(null == timeOfLastConversionCycleEndTime && logLines.get(0).contains(",START,license server")) {
			    logLines.remove(0);
			}

			// On the first run, the window is re-aligned to the hour of the first remaining line,
			// so conversion follows the log's own timestamps rather than the clock.
			if(null == timeOfLastConversionCycleEndTime && 0 < logLines.size()) {
    			ILicenseActivity currentLicenseActivity = obtainLicenseActivity(logLines.get(0));
    			conversionStartTime = currentLicenseActivity.getStartTime();
    			st_logger.debug("Start Time :- " + conversionStartTime);
    			conversionStartTime = conversionStartTime.truncatedTo(ChronoUnit.HOURS);
    			st_logger.debug("Start Time :- " + conversionStartTime);
    			conversionEndTime = conversionStartTime.plusHours(1);
    			st_logger.debug("End Time :- " + conversionEndTime);
    			
			}
			
			// A window ending now or later is incomplete, so no line is consumed.
			if(0 <= conversionEndTime.toInstant().compareTo(ZonedDateTime.now().toInstant())) {
				st_logger.info("Middle of cycle");
				return 0;
			}
			if(!DataConversionHandler.hasLogFileSwitched() && null != timeOfLastConversionCycleEndTime && 0 < logLines.size()) {
			    ILicenseActivity currentLicenseActivity = obtainLicenseActivity(logLines.get(0));
			    st_logger.debug("Difference :- " + Duration.between(timeOfLastConversionCycleEndTime, currentLicenseActivity.getStartTime().truncatedTo(ChronoUnit.HOURS)).toHours());
			    if(1 < Duration.between(timeOfLastConversionCycleEndTime, currentLicenseActivity.getStartTime().truncatedTo(ChronoUnit.HOURS)).toHours()) {
			        conversionStartTime = currentLicenseActivity.getStartTime();
			        st_logger.debug("Start Time :- " + conversionStartTime);
		            conversionStartTime = conversionStartTime.truncatedTo(ChronoUnit.HOURS);
		            st_logger.debug("Start Time :- " + conversionStartTime);
		            conversionEndTime = conversionStartTime.plusHours(1);
		            st_logger.debug("End Time :- " + conversionEndTime);
		            handleHistoricalConversionCycles(conversionStartTime);
		            // A window that hasn't ended yet stays open, as at the start of a call
		            if(0 <= conversionEndTime.toInstant().compareTo(ZonedDateTime.now().toInstant())) {
		                // The window start, not its end, is saved, so the next call resumes at
		                // this same hour.
		                timeOfLastConversionCycleEndTime = conversionStartTime;
		                DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
		                st_logger.info("Middle of cycle");
		                return 0;
		            }
			    }
			}
			// Resets the flag read by the gap check above, so that check runs on later calls.
			DataConversionHandler.clearFileSwitchStatus();
			
			// Holds the timestamp of the last accepted line; lines older than it are skipped.
			ZonedDateTime timeOfLastActivity = null;
			
			for (String logLine : logLines) {
				st_logger.trace(logLine);
				ILicenseActivity currentLicenseActivity = obtainLicenseActivity(logLine);
				st_logger.trace(currentLicenseActivity);

				// A line before the window start is skipped and does not become
				// lastProcessedLogLine.
				if (0 > currentLicenseActivity.getStartTime().toInstant().compareTo(conversionStartTime.toInstant())) {
					st_logger.info("Time sequence broken");
					st_logger.info(logLine);
					continue;
				}
                if (null != timeOfLastActivity && 0 > currentLicenseActivity.getStartTime().toInstant().compareTo(timeOfLastActivity.toInstant())) {
                    st_logger.info("Time sequence broken");
                    st_logger.info(logLine);
                    continue;
                }
                timeOfLastActivity = currentLicenseActivity.getStartTime();
				
				ZonedDateTime activityTime = currentLicenseActivity.getStartTime();

				// The window includes its start and excludes its end.
				if (0 <= activityTime.toInstant().compareTo(conversionStartTime.toInstant())
						&& 0 > activityTime.toInstant().compareTo(conversionEndTime.toInstant())) {

					switch (currentLicenseActivity.getType()) {
					case START:
						handleServerStart(currentLicenseActivity);
						break;
					case CHECKIN:
						handleCheckIn(currentLicenseActivity);
						break;
					case CHECKOUT:
						handleCheckOut(currentLicenseActivity);
						break;
					case DENIED:
						handleDenial(currentLicenseActivity);
						break;
					case SWITCHTO:
					    handleFileSwitch(logLine);
					    // handleFileSwitch has already stored the window start as the resume
					    // point.
					    DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
					    lastProcessedLogLine = null;
                        return -1;
					default:
						break;
					}

				} else {
					
					// The line lies at or past the window end, so the current window is closed
					// first. This happens only if there are stored activities or denials; an empty
					// hour writes no records here.
					if(0 < mapProcessedActivities.size() || 0 < mapProcessedDenials.size()) {
    					Iterator<Map.Entry<String, ILicenseActivity>> mapIterator = mapProcessedActivities.entrySet()
    							.iterator();
    					while (mapIterator.hasNext()) {
    			
    						ILicenseActivity activity = mapIterator.next().getValue();
    			
    						// An activity still checked out and still flagged by a server START
    						// has not been re-announced by a checkout since the restart, so it is
    						// dropped.
    						if (0 < activity.getCheckoutCount() && activity.wasBeanActiveBeforeRestart()) {
    							st_logger.info("Marked defunct due to server re-start.");
    							st_logger.info(activity);
    							mapIterator.remove();
    			
    						} else if (!st_isLMSTATAvailable && ((null != activity.getEndTime() && (0 < activity.getLingerPeriod())
    								&& 1 < Duration.between(activity.getEndTime().plusSeconds(activity.getLingerPeriod() + 600),
    										conversionEndTime).toHours())
    										|| ((null == activity.getEndTime() && 0 < activity.getLingerPeriod()
    												&& 1 < Duration.between(
    														activity.getStartTime().plusSeconds(activity.getLingerPeriod() + 600),
    														conversionEndTime).toHours()))
    										|| (168 < Duration.between(activity.getStartTime(), conversionEndTime).toHours()))) {
    							// This branch applies only when no LMSTAT snapshot was loaded.
    							// Removal needs either a linger period with more than one whole
    							// hour from the end time (or start time if there is no end) plus
    							// linger plus 600 seconds to the window end, or a start more than
    							// 168 hours before the window end. Example: linger 300 s and end
    							// 09:00 give 09:15; a window end of 11:00 is 1 whole hour, so it
    							// is kept; at 12:00 it is 2 hours, so it is removed.
    							st_logger.info("Long running activity removed at :- " + conversionEndTime + "===" + activity);
    							mapIterator.remove();
    						}
    					}
    					
    					// Order matters: computeUsage feeds the peak lists and removes finished
    					// entries, consolidatePeakValues reads the peaks before
    					// resetDataStructures clears them, and purgeActivities runs last against
    					// the snapshot for this window end.
    					computeUsage();
						consolidatePeakValues(conversionEndTime);
						generateDenialInformation();
						resetDataStructures();
						purgeActivities();
					}
					// When the next line lies one hour or more past the closed window, the
					// hours between are emitted as separate cycles. Example: window [10:00,
					// 11:00) and next line at 13:30 gives 2 whole hours, so cycles [11:00,
					// 12:00) and [12:00, 13:00) are written and the window then becomes
					// [13:00, 14:00).
					if(0 < Duration.between(conversionEndTime, activityTime).toHours()) {
					    handleHistoricalConversionCycles(activityTime);
					}
					
					// Accumulated usage records are persisted once their count exceeds the
					// FILE_WRITE_LOAD setting. A non-numeric setting throws, and the outer catch
					// handles it.
					if (Integer.valueOf(ApplicationContextLoaderListener.getAgentConfiguration().getString("FILE_WRITE_LOAD"))
							< DataConversionManager.getInstance().getListOfActivities().size()) {
						DataConversionManager.getInstance().persistUsageData();
					}

					// The window advances one hour from the old end, and that new end is saved as
					// the last cycle end.
					conversionStartTime = conversionEndTime;
					st_logger.info("Start Time :- " + conversionStartTime);
					timeOfLastConversionCycleEndTime = conversionEndTime = conversionStartTime.plusHours(1);
					DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
					st_logger.info("End Time :- " + conversionEndTime);

					// If the new window has not ended, its start is saved as the resume point and
					// the previous line is recorded as last processed; the current line is not
					// recorded.
					if (0 <= conversionEndTime.toInstant().compareTo(ZonedDateTime.now().toInstant())) {
						
						timeOfLastConversionCycleEndTime = conversionStartTime;
						DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
						Server.getInstance().setLastProcessedLogLine(lastProcessedLogLine);
						st_logger.info("Middle of cycle");
						st_logger.info(currentLicenseActivity);
						return 0;

					}
					// The line that closed the old window is dispatched into the new one.
					switch (currentLicenseActivity.getType()) {
					case START:
						handleServerStart(currentLicenseActivity);
						break;
					case CHECKIN:
						handleCheckIn(currentLicenseActivity);
						break;
					case CHECKOUT:
						handleCheckOut(currentLicenseActivity);
						break;
					case DENIED:
						handleDenial(currentLicenseActivity);
						break;
					case SWITCHTO:
					    handleFileSwitch(logLine);
					    lastProcessedLogLine = null;
					    Server.getInstance().setLastProcessedLogLine(lastProcessedLogLine);
					    return -1;
					default:
						break;
					}
				}
				// Only lines that reach this point, which excludes skipped ones, become the last
				// processed line.
				lastProcessedLogLine = logLine;
			}

			// All lines are consumed, so the current window, whose end is already in the past, is
			// closed.
			computeUsage();
			consolidatePeakValues(conversionEndTime);
			generateDenialInformation();
			resetDataStructures();
			purgeActivities();
			
			timeOfLastConversionCycleEndTime = conversionEndTime;
			DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
			
			ZonedDateTime now = ZonedDateTime.now();
			now = now.withZoneSameInstant(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("UTC"));
			// Writes the hours up to the present. Example: window [10:00, 11:00) closed and now
			// 13:20: cycles [11:00, 12:00) and [12:00, 13:00) are closed, leaving start 12:00 and
			// end 13:00.
			handleHistoricalConversionCycles(now);

		} catch (Exception ex) {
			// Any failure marks the conversion as failed but still falls through, so the state is
			// saved and 1 is returned.
			DataConversionManager.getInstance().setConversionStatus(false);
			st_logger.error(ex.getMessage(), ex);
		}
		DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
		Server.getInstance().setLastProcessedLogLine(lastProcessedLogLine);
        st_logger.trace(lastProcessedLogLine);
		return 1;
	}

	/**
	 * Clears only per-window state. Usage hours go back to 0 with their keys kept, the peak lists
	 * and denials are replaced, and open checkouts in mapProcessedActivities carry into the next
	 * window. Called after consolidatePeakValues, so the sorted token list's last entry is its
	 * peak.
	 */
	public void resetDataStructures() {
		if (0 < cumulativeTokenUsage.size()) {
		    st_logger.info(conversionEndTime + "===Tokens Peak :- " + cumulativeTokenUsage.get(cumulativeTokenUsage.size() - 1));
		}
		for (Map.Entry<String, Double> entry : mapProductsUsersUsages.entrySet()) {
			entry.setValue(0d);
		}
		mapPeakUsage = new LinkedHashMap<>();
		cumulativeTokenUsage = new ArrayList<>();
		cumulativeProductUsage = new LinkedHashMap<>();
		mapProcessedDenials = new LinkedHashMap<>();

	}

	/**
	 * Loads the LMSTAT snapshot named after the window end, for example "dd-MM-yyyy HH-mm". The
	 * load result is stored and also decides whether long-running removal applies at the next
	 * close. Each entry the comparator reports as not ongoing is written to the LMSTAT output and
	 * removed. A failure on one entry is logged and the loop continues.
	 */
	public void purgeActivities() {
		st_isLMSTATAvailable = LMSTATComparator
				.loadListOfActivityDetails(conversionEndTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH-mm")));
		Iterator<Map.Entry<String, ILicenseActivity>> mapIterator = mapProcessedActivities.entrySet()
				.iterator();
		while (mapIterator.hasNext()) {
			Map.Entry<String, ILicenseActivity> entry = mapIterator.next();
			ILicenseActivity currentActivity = entry.getValue();
			try {
				boolean bIsActive = false;
				bIsActive = LMSTATComparator.isActivityOngoing(currentActivity.getProductName(),
						currentActivity.getUsername(), currentActivity.getHostname(), currentActivity.getDisplay());
				if (!bIsActive) {
					st_logger.info("Defunct :- " + currentActivity);
					ApplicationContextLoaderListener.getLMSTATOutputWriter().write(currentActivity.toString());
					ApplicationContextLoaderListener.getLMSTATOutputWriter().flush();
					mapIterator.remove();
				}
				st_logger.trace(currentActivity);
			} catch (Exception ex) {
				st_logger.error(currentActivity);
				st_logger.error(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public ILicenseActivity obtainLicenseActivity(String logLine) {
		Matcher lineMatcher = patternLicenseActivityLine.matcher(logLine);
		lineMatcher.matches();
		int noOfGroups = lineMatcher.groupCount();
		LKSLicenseActivity currentLicenseActivity = new LKSLicenseActivity();
		for (int iLoopCounter = 1; iLoopCounter <= noOfGroups; iLoopCounter++) {
			String currentGroup = lineMatcher.group(iLoopCounter);
			switch (iLoopCounter) {
			case 1:
				currentLicenseActivity.setDateTime(currentGroup);
				break;
			case 2:
				currentLicenseActivity.setType(currentGroup);
				break;
			case 3:
				currentLicenseActivity.setDetails(currentGroup);
				break;
			default:
				break;
			}
		}
		return currentLicenseActivity;
	}

	/**
	 * Looks in insertion order for the first open, non-check-in activity whose identifier part
	 * contains the new identifier. If that activity was flagged at a server START, the checkout
	 * only clears the flag and the counts stay unchanged. With no match, the activity is stored
	 * under its identifier plus the separator and its start time, so repeated checkouts of one
	 * identifier get distinct keys.
	 */
	public void handleCheckOut(ILicenseActivity currentLicenseActivity) {
		st_logger.trace("OUT :- " + currentLicenseActivity);
		String activityIdentifier = currentLicenseActivity.getIdentifier();
		st_logger.trace(activityIdentifier);
		boolean bIsThereAMatchingBean = false;

		Iterator<Map.Entry<String, ILicenseActivity>> mapIterator = mapProcessedActivities.entrySet()
				.iterator();

		while (mapIterator.hasNext()) {
			Map.Entry<String, ILicenseActivity> entry = mapIterator.next();
			ILicenseActivity currentActivity = entry.getValue();
			if (EnumLicenseActivityType.CHECKIN == currentActivity.getType()) {
				continue;
			}
			st_logger.trace(currentActivity);
			st_logger.trace(currentActivity.getIdentifier());
			// Stored keys carry the start time after the "=!=!=!" separator
			if (0 < currentActivity.getCheckoutCount()
					&& (currentActivity.getIdentifier()).split("=!=!=!")[0].contains(activityIdentifier)) {
				if (currentActivity.wasBeanActiveBeforeRestart()) {
					st_logger.info("The current check-out was active before server re-start.");
					st_logger.info(currentActivity);
					currentActivity.markBeanActiveBeforeRestart(false);
				} else {
					if (0 < currentActivity.getLingerPeriod()) {
						// With a linger period, the end time moves to this checkout's time.
						currentActivity.setEndTime(currentLicenseActivity.getStartTime());
					}
					currentActivity.incrementCheckoutCount();
					// With duplicate grouping NONE the licenses are added up, otherwise the latest count stands
					if(EnumDuplicateGrouping.NONE == currentActivity.getDUPGroupSetting()) {
						st_logger.trace(currentActivity.getDUPGroupSetting());
						currentActivity
							.setLicenseCount(currentActivity.getLicenseCount() + currentLicenseActivity.getLicenseCount());
					} else {
						currentActivity.setLicenseCount(currentLicenseActivity.getLicenseCount());
					}
					st_logger.trace(currentActivity);
				}
				bIsThereAMatchingBean = true;
				break;
			}
		}

		if (!bIsThereAMatchingBean) {
			mapProcessedActivities.put(currentLicenseActivity.getIdentifier()+"=!=!=!"+currentLicenseActivity.getStartTime(), currentLicenseActivity);
		}

		// Accumulated hours for this identifier restart at 0.
		mapProductsUsersUsages.put(currentLicenseActivity.getIdentifier(), 0d);
	}

	/**
	 * Parentheses and hyphens become underscores on both sides before comparing. The "==="
	 * appended to the stored identifier means the match must end at a separator inside the
	 * check-in identifier, so "A===B" does not match "A===BC===".
	 */
	public void handleCheckIn(ILicenseActivity licenseActivity) {
		st_logger.trace("IN :- " + licenseActivity);
		String licenseActivityIdentifier = licenseActivity.getIdentifier();
		licenseActivityIdentifier = licenseActivityIdentifier.replaceAll("[()-]", "_");
		st_logger.trace(licenseActivityIdentifier);
		Iterator<Map.Entry<String, ILicenseActivity>> mapIterator = mapProcessedActivities.entrySet()
				.iterator();

		while (mapIterator.hasNext()) {

			Map.Entry<String, ILicenseActivity> entry = mapIterator.next();
			ILicenseActivity currentActivity = entry.getValue();
			if (EnumLicenseActivityType.CHECKIN == currentActivity.getType()) {
				continue;
			}
			String currentActivityIdentifier = currentActivity.getIdentifier();
			currentActivityIdentifier = currentActivityIdentifier.split("=!=!=!")[0];
			currentActivityIdentifier = currentActivityIdentifier.replaceAll("[()-]", "_");
			currentActivityIdentifier = currentActivityIdentifier + "===";
			st_logger.trace(currentActivityIdentifier);
			if ((0 < currentActivity.getCheckoutCount())
					&& licenseActivityIdentifier.contains(currentActivityIdentifier)) {
				st_logger.trace("Matched");
				st_logger.trace(currentActivity);
				// When the count reaches 0, the checkout gets its end time and the check-in itself
				// is stored. computeUsage then bills the final partial hour, lowers the peak with
				// the check-in, and removes both. A check-in with no match changes nothing.
				currentActivity.decrementCheckoutCount();
				if (0 == currentActivity.getCheckoutCount()) {
					currentActivity.setEndTime(licenseActivity.getStartTime());
					mapProcessedActivities.put(licenseActivityIdentifier, licenseActivity);
					st_logger.trace("Inserted IN activity");
				}
				break;
			}
		}
	}

	/**
	 * Repeated denials with the same identifier within a window are merged, and the repeat count
	 * kept in checkoutCount later becomes the attempts value.
	 */
	private void handleDenial(ILicenseActivity currentLicenseActivity) {
		ILicenseActivity existingActivity = mapProcessedDenials.get(currentLicenseActivity.getIdentifier());
		if (null != existingActivity) {
			existingActivity.incrementCheckoutCount();
			mapProcessedDenials.put(existingActivity.getIdentifier(), existingActivity);
			st_logger.trace(existingActivity);
		} else {
			mapProcessedDenials.put(currentLicenseActivity.getIdentifier(), currentLicenseActivity);
			st_logger.trace(currentLicenseActivity);
		}
	}

	/**
	 * Flags every open checkout as active before the restart; a later checkout clears the flag and
	 * a window close drops the entries still flagged. License files are then parsed again from the
	 * configured location.
	 */
	private void handleServerStart(final ILicenseActivity currentLicenseActivity) {
		st_logger.trace(currentLicenseActivity);
		Iterator<Map.Entry<String, ILicenseActivity>> mapIterator = mapProcessedActivities.entrySet()
				.iterator();
		while (mapIterator.hasNext()) {
			ILicenseActivity currentActivity = mapIterator.next().getValue();
			if (EnumLicenseActivityType.CHECKIN == currentActivity.getType()) {
				continue;
			}
			currentActivity.markBeanActiveBeforeRestart(true);
		}
		LicenseManager licenseManager = null;
		licenseManager = new LicenseManager(Server.getInstance().getHost(),
                                                         Server.getInstance().getPort(),
                                                         ApplicationContextLoaderListener.getAgentConfiguration().getString("LICENSE_FILES_LOCATION"));
		licenseManager.parseLicenses();
	}

	
	/**
	 * The window start is saved so reading resumes at this hour in the new file. The path starts
	 * 12 characters after the index of ,SWITCH-TO," (the marker's own length), and the last
	 * character is dropped. Example: a line ending ,SWITCH-TO,"/logs/next.log" yields
	 * /logs/next.log.
	 */
	private void handleFileSwitch(String logLine) {

		timeOfLastConversionCycleEndTime = conversionStartTime;
		DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
		String targetFilePath = null;
		targetFilePath = logLine.substring(logLine.indexOf(",SWITCH-TO,\"") + 12);
		targetFilePath = targetFilePath.substring(0, targetFilePath.length() - 1);
		DataConversionHandler.pointToSwitchedLogFile(targetFilePath);

	}

	/**
	 * For each entry, peaks are updated first and check-in entries are then removed. Open
	 * checkouts are billed for the part of the window they cover. A failure stops the loop for
	 * this window and marks the conversion as failed.
	 */
	public void computeUsage() {

		Iterator<Map.Entry<String, ILicenseActivity>> mapIterator = mapProcessedActivities.entrySet()
				.iterator();
		Map.Entry<String, ILicenseActivity> entry = null;
		try {
			while (mapIterator.hasNext()) {
				entry = mapIterator.next();
				ILicenseActivity currentActivity = entry.getValue();
				st_logger.trace(currentActivity);
				updatePeakValues(currentActivity);
				if (EnumLicenseActivityType.CHECKIN == currentActivity.getType()) {
					mapIterator.remove();
					continue;
				}
				// Each user and host pair is recorded once across all windows.
				String userHostPair = (currentActivity.getUsername() + "===" + currentActivity.getHostname());

				if (!listUserHost.contains(userHostPair)) {
					listUserHost.add(userHostPair);
					DataConversionManager.getInstance().getListOfUserHosts()
							.add(new UserHost(currentActivity.getUsername(), currentActivity.getHostname()));
				}

				StringBuilder key = new StringBuilder();

				key.append(currentActivity.getFeature()).append("===").append(currentActivity.getProductName())
						.append("===").append(currentActivity.getJTSRoleName()).append("===")
						.append(currentActivity.getType());

				// The span is clipped to the window: start at the later of the two starts, end at
				// the window end when no end time is set or the end time is later.
				ZonedDateTime effectiveStartTime = currentActivity.getStartTime();
				if (0 > effectiveStartTime.toInstant().compareTo(conversionStartTime.toInstant())) {
					effectiveStartTime = conversionStartTime;
				}
				ZonedDateTime effectiveEndTime = currentActivity.getEndTime();
				if (null == effectiveEndTime || effectiveEndTime.isAfter(conversionEndTime)) {
					effectiveEndTime = conversionEndTime;
				}
				// The milliseconds are divided by 1000 in long arithmetic before the division by
				// 3600, so fractions of a second are dropped. Example: 2730.9 s becomes 2730 s,
				// 0.758333 hours, rounded to 0.7583.
				BigDecimal bdUsageDuration = new BigDecimal(
						(((effectiveEndTime.toInstant().toEpochMilli() - effectiveStartTime.toInstant().toEpochMilli())
								/ 1000))
								/ (3600.000));
				bdUsageDuration = bdUsageDuration.setScale(4, RoundingMode.HALF_UP);
				Double licenseUsageDuration = bdUsageDuration.doubleValue();
				// Spans of the same identifier within one window add up; resetDataStructures sets
				// this back to 0 at each close.
				Double earlierKnownDuration = mapProductsUsersUsages.get(currentActivity.getIdentifier());
				if (null != earlierKnownDuration) {
					licenseUsageDuration += earlierKnownDuration;
				}

				mapProductsUsersUsages.put(currentActivity.getIdentifier(), licenseUsageDuration);
				BigDecimal bdLicenseHours = new BigDecimal(licenseUsageDuration * currentActivity.getLicenseCount());
				bdLicenseHours = bdLicenseHours.setScale(4, RoundingMode.HALF_UP);
				Double licenseHours = bdLicenseHours.doubleValue();
				// A record is written only for a positive duration and is stamped with the window
				// end.
				if (0 < licenseUsageDuration) {
					UsageActivity licenseActivity = new UsageActivity();
					licenseActivity
							.setTime(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(conversionEndTime));
					licenseActivity.setFeature(currentActivity.getFeature());
					licenseActivity.setProduct(currentActivity.getProductName());
					licenseActivity.setElmRoleName(currentActivity.getJTSRoleName());
					licenseActivity.setHost(currentActivity.getHostname());
					licenseActivity.setLicenseHours(licenseHours);
					licenseActivity.setProductUsageHours(licenseUsageDuration);
					licenseActivity.setType(currentActivity.getLicenseType().toString());
					licenseActivity.setUsername(currentActivity.getUsername());
					DataConversionManager.getInstance().getListOfActivities().add(licenseActivity);
				}
				// A finished checkout is dropped once its last hour has been billed.
				if (0 == currentActivity.getCheckoutCount()) {
					mapIterator.remove();
				}
			}
		} catch (Exception ex) {
			DataConversionManager.getInstance().setConversionStatus(false);
			st_logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Keeps, per key of feature, product, role and license type, a list of running totals. A
	 * checkout adds its count only if the unexpired licensed quantity still covers the new total,
	 * while a check-in subtracts unconditionally. The peak is the largest value in the list.
	 * Example: 5 licensed, running total 4, checkout of 2 gives 6, which is more than 5, so
	 * nothing is added.
	 */
	private void updatePeakValues(ILicenseActivity licenseActivity) {

	    int totalActiveLicenses =  0;
	    
		if (EnumLicenseType.TOKENS == licenseActivity.getLicenseType()) {
			totalActiveLicenses = getTotalActiveLicenses("Tokens");
			st_logger.info("TLSTOK :- " + totalActiveLicenses);
		} else {
			totalActiveLicenses = getTotalActiveLicenses(licenseActivity.getProductName());
			st_logger.info(licenseActivity.getProductName() + " :- " + totalActiveLicenses);
		}

		String elmParentKey = null;
		int elmParentPeak = 0;
		List<Integer> listOfELMParentPeaks = null;
		// An activity with a role also updates a parent key whose role segment is the text "null".
		// This key has the same form as the key of an activity without a role, so it totals usage
		// across roles.
		if(null != licenseActivity.getJTSRoleName()) {
		    elmParentKey = licenseActivity.getFeature() + "===" + licenseActivity.getProductName() + "===" + null + "===" + licenseActivity.getLicenseType();
		    listOfELMParentPeaks = cumulativeProductUsage.get(elmParentKey);
		    if(null == listOfELMParentPeaks) {
                listOfELMParentPeaks = new ArrayList<>();
            }
            if(0 != listOfELMParentPeaks.size()) {
                elmParentPeak =listOfELMParentPeaks.get(listOfELMParentPeaks.size() - 1);
            }
		}
		
		String key = licenseActivity.getFeature() + "===" + licenseActivity.getProductName() + "==="
				+ licenseActivity.getJTSRoleName() + "===" + licenseActivity.getLicenseType();

		Integer currentPeak = 0;
		Integer currentTokenPeak = 0;

		List<Integer> listOfPeaks = cumulativeProductUsage.get(key);

		if (null == listOfPeaks) {
			listOfPeaks = new ArrayList<>();
		}
		if (0 != listOfPeaks.size()) {
			currentPeak = listOfPeaks.get(listOfPeaks.size() - 1);
		}

		// Token products share one running total whose limit comes from the "Tokens" product,
		// while each product's own list is updated without its own limit.
		if (EnumLicenseType.TOKENS == licenseActivity.getLicenseType()) {
			if (0 != cumulativeTokenUsage.size()) {
				// The last entry is the running total; consolidatePeakValues sorts for the peak
				currentTokenPeak = cumulativeTokenUsage.get(cumulativeTokenUsage.size() - 1);
			}
			if (EnumLicenseActivityType.CHECKOUT == licenseActivity.getType()) {

				if (totalActiveLicenses >= (currentTokenPeak + licenseActivity.getLicenseCount())) {
					listOfPeaks.add(currentPeak + licenseActivity.getLicenseCount());
					cumulativeTokenUsage.add(currentTokenPeak + licenseActivity.getLicenseCount());
					if(null != listOfELMParentPeaks) {
					    listOfELMParentPeaks.add(elmParentPeak + licenseActivity.getLicenseCount());
					}
				}

			} else if (EnumLicenseActivityType.CHECKIN == licenseActivity.getType()) {
				listOfPeaks.add(currentPeak - licenseActivity.getLicenseCount());
				cumulativeTokenUsage.add(currentTokenPeak - licenseActivity.getLicenseCount());
				if(null != listOfELMParentPeaks) {
				    listOfELMParentPeaks.add(elmParentPeak - licenseActivity.getLicenseCount());
                }
			}

		} else {
			if (EnumLicenseActivityType.CHECKOUT == licenseActivity.getType()) {
				if (totalActiveLicenses >= (currentPeak + licenseActivity.getLicenseCount())) {
					listOfPeaks.add(currentPeak + licenseActivity.getLicenseCount());
					if(null != listOfELMParentPeaks) {
		                listOfELMParentPeaks.add(elmParentPeak + licenseActivity.getLicenseCount());
		            }
				}
			} else if (EnumLicenseActivityType.CHECKIN == licenseActivity.getType()) {
				listOfPeaks.add(currentPeak - licenseActivity.getLicenseCount());
				 if(null != listOfELMParentPeaks) {
			            listOfELMParentPeaks.add(elmParentPeak - licenseActivity.getLicenseCount());
			        }
			}
		}

		// The list is sorted on a copy so the running order, whose last entry is the current
		// total, is kept.
		if (0 != listOfPeaks.size()) {
			cumulativeProductUsage.put(key, listOfPeaks);
			List<Integer> listOfPeaksTemp = new ArrayList<>(listOfPeaks);
			Collections.sort(listOfPeaksTemp);

			mapPeakUsage.put(key, listOfPeaksTemp.get(listOfPeaksTemp.size() - 1));
			st_logger.trace("Key :- " + key + "; Peak :- " + mapPeakUsage.get(key));
			
			if(null != listOfELMParentPeaks) {
			    cumulativeProductUsage.put(elmParentKey, listOfELMParentPeaks);
			    List<Integer> listOfELMParentPeaksTemp = new ArrayList<>(listOfELMParentPeaks);
	            Collections.sort(listOfELMParentPeaksTemp);

	            mapPeakUsage.put(elmParentKey, listOfELMParentPeaksTemp.get(listOfELMParentPeaksTemp.size() - 1));
	            st_logger.trace("Key :- " + elmParentKey + "; Peak :- " + mapPeakUsage.get(elmParentKey));
			}
			
		} 
		if (0 < cumulativeTokenUsage.size()) {
			st_logger.trace("Tokens Peak :- " + cumulativeTokenUsage.get(cumulativeTokenUsage.size() - 1));
		}
	}

	/**
	 * Writes one peak record per key, splitting it back into its four fields, plus one TLSTOK
	 * record for tokens when any token change was seen. Sorting reorders the token totals in
	 * place; resetDataStructures then replaces the list.
	 */
	public void consolidatePeakValues(ZonedDateTime conversionEndTime) {

		Map.Entry<String, Integer> entry = null;

		Iterator<Map.Entry<String, Integer>> mapIterator = mapPeakUsage.entrySet().iterator();
		while (mapIterator.hasNext()) {
			entry = mapIterator.next();
			String[] keyConstituents = entry.getKey().split("===");

			ConcurrentPeakUsage peakUsage = new ConcurrentPeakUsage();
			peakUsage.setFeature(keyConstituents[0]);
			peakUsage.setProduct(keyConstituents[1]);
			peakUsage.setElmRoleName(keyConstituents[2]);
			peakUsage.setType(keyConstituents[3]);
			peakUsage.setTime(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(conversionEndTime));
			peakUsage.setDenial(0);
			peakUsage.setPeak(entry.getValue());
			DataConversionManager.getInstance().getListOfPeakUsages().add(peakUsage);
		}

		if (0 != cumulativeTokenUsage.size()) {
			ConcurrentPeakUsage peakUsage = new ConcurrentPeakUsage();
			peakUsage.setFeature("TLSTOK");
			peakUsage.setProduct("Tokens");
			peakUsage.setType("-1");
			peakUsage.setTime(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(conversionEndTime));
			peakUsage.setDenial(0);
			Collections.sort(cumulativeTokenUsage);
			peakUsage.setPeak(cumulativeTokenUsage.get(cumulativeTokenUsage.size() - 1));
			DataConversionManager.getInstance().getListOfPeakUsages().add(peakUsage);
		}

	}

	/**
	 * Writes one denial record per merged denial, stamped with the window end; the attempts value
	 * is the repeat count cast to short.
	 */
	public void generateDenialInformation() {

		Map.Entry<String, ILicenseActivity> entry = null;
		Iterator<Map.Entry<String, ILicenseActivity>> mapIterator = mapProcessedDenials.entrySet()
				.iterator();
		while (mapIterator.hasNext()) {
			entry = mapIterator.next();
			ILicenseActivity currentLicenseActivity = entry.getValue();
			DenialActivity denialActivity = new DenialActivity();
			denialActivity.setTime(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(conversionEndTime));
			denialActivity.setFeature(currentLicenseActivity.getFeature());
			denialActivity.setProduct(currentLicenseActivity.getProductName());
			denialActivity.setElmRoleName(currentLicenseActivity.getJTSRoleName());
			denialActivity.setUsername(currentLicenseActivity.getUsername());
			denialActivity.setHost(currentLicenseActivity.getHostname());
			denialActivity.setType(currentLicenseActivity.getLicenseType().toString());
			denialActivity.setReason(currentLicenseActivity.getDenialDetail());
			denialActivity.setLicenses(currentLicenseActivity.getLicenseCount());
			denialActivity.setAttempts((short) currentLicenseActivity.getCheckoutCount());
			DataConversionManager.getInstance().getListOfDenials().add(denialActivity);
		}

	}
	
	
	@Override
	public ZonedDateTime getTimeOfLastConversionCycle() {
		return timeOfLastConversionCycleEndTime;
	}
	
	
	/**
	 * Sets the static value, so it applies to every instance.
	 */
	@Override
	public void setTimeOfLastConversionCycle(ZonedDateTime endTime) {
		timeOfLastConversionCycleEndTime = endTime;
	}
	
	
	/**
	 * Expects the window that was just closed. It moves forward one hour at a time and closes each
	 * window whose end is before the given time, so open checkouts are billed for skipped hours.
	 * It then steps back one hour, leaving the last closed window, and the caller's next advance
	 * opens the following one.
	 */
	@Override
	public void handleHistoricalConversionCycles(ZonedDateTime currentLicenseActivityStartTime) {
		st_logger.info(currentLicenseActivityStartTime);
		conversionStartTime = conversionStartTime.plusHours(1);
		st_logger.info("Start Time :- " + conversionStartTime);
		timeOfLastConversionCycleEndTime = conversionEndTime = conversionStartTime.plusHours(1);
		DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
		st_logger.info("End Time :- " + conversionEndTime);

		while (0 > conversionEndTime.toInstant().compareTo(currentLicenseActivityStartTime.toInstant())) {
			computeUsage();
			consolidatePeakValues(conversionEndTime);
			generateDenialInformation();
			resetDataStructures();
			purgeActivities();
			conversionStartTime = conversionStartTime.plusHours(1);
			st_logger.info("Start Time :- " + conversionStartTime);
			timeOfLastConversionCycleEndTime = conversionEndTime = conversionStartTime.plusHours(1);
			DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
			st_logger.info("End Time :- " + conversionEndTime);
		}
		timeOfLastConversionCycleEndTime = conversionEndTime = conversionEndTime.minusHours(1);
		DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
		st_logger.info("End Time :- " + conversionEndTime);
		conversionStartTime = conversionEndTime.minusHours(1);
		st_logger.info("Start Time :- " + conversionStartTime);
	}
	
	
	/**
	 * Opens the window at the saved end; a null saved end makes plusHours throw
	 * NullPointerException.
	 */
	public void computeEffectiveCycleTimes() {
	    conversionStartTime = timeOfLastConversionCycleEndTime;
        timeOfLastConversionCycleEndTime = conversionEndTime = conversionStartTime.plusHours(1);
        DataConversionHandler.setLastConversionCycleEndTime(timeOfLastConversionCycleEndTime);
        st_logger.info("Computed cycle start :- " + conversionStartTime);
        st_logger.info("Computed cycle end :- " + conversionEndTime);
	}
	

	/**
	 * Returns the live static list, so callers' changes affect conversion.
	 */
	public static List<String> getListOfUserHosts() {
		return listUserHost;
	}

	

	public static Map<String, ILicenseActivity> getProcessedActivities() {
		return mapProcessedActivities;
	}
	
	
	public static Map<String, ILicenseActivity> getProcessedDenials() {
		return mapProcessedDenials;
	}

	public static void setUserHostList(List<String> listOfUserHosts) {
		listUserHost = new ArrayList<>(listOfUserHosts);
	}

	/**
	 * Copies into a new LinkedHashMap that keeps the source's order, which decides the first match
	 * in handleCheckOut.
	 */
	public static void setProcessedActivities(Map<String, ILicenseActivity> mapLastSavedProcessedActivities) {
		mapProcessedActivities = new LinkedHashMap<>(mapLastSavedProcessedActivities);
	}
	
	
	public static void setProcessedDenials(Map<String, ILicenseActivity> mapLastSavedProcessedDenials) {
        mapProcessedDenials = new LinkedHashMap<>(mapLastSavedProcessedDenials);
	}

	
	public static void setLastProcessedLogLine(String line) {
	    lastProcessedLogLine = line;
	}

	/**
	 * Sums the quantities of licenses for exactly this product whose expiry is after the window
	 * end. With none, the sum is 0, so no checkout can raise a peak.
	 */
	private int getTotalActiveLicenses(String product) {

		return LicenseFileParser.getUniqueLicenses().values().stream()
				.filter(x -> x.getProduct().equals(product))
				.filter(x -> compareDate(x.getDateOfExpiry()))
				.collect(Collectors.summingInt(License::getQuantity));

	}

	/**
	 * An expiry equal to the window end does not count. The window end's wall-clock time is
	 * compared without its offset, and a malformed date throws DateTimeParseException.
	 */
	private boolean compareDate(String expiryDate) {
		LocalDateTime dateExpiryDate = LocalDateTime.parse(expiryDate, DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));
		if (dateExpiryDate.isAfter(conversionEndTime.toLocalDateTime())) {
			return true;
		}
		return false;
	}
	
	/**
	 * These are the per-instance window bounds: the start is inclusive and the end exclusive.
	 */
	private ZonedDateTime conversionStartTime = null;
	private ZonedDateTime conversionEndTime = ZonedDateTime.now();
	/**
	 * This is the resume point. It usually holds a window end, but it holds a window start when a
	 * window is left open or a file switch happens.
	 */
	private static ZonedDateTime timeOfLastConversionCycleEndTime = null;
	private static String lastProcessedLogLine = null;
	/**
	 * ",+" accepts one or more commas after the timestamp, and group 3 takes everything after the
	 * keyword's comma.
	 */
	private static final String LICENSE_ACTIVITY_LINE = "(\\d+-\\d+-\\d+ \\d+:\\d+:\\d+),+(OUT|IN-F|IN|DENIED|START|SWITCH-TO|SWITCH-FROM),(.*)";
	private static final Pattern patternLicenseActivityLine = Pattern.compile(LICENSE_ACTIVITY_LINE);
	/**
	 * Holds open checkouts keyed by identifier, "=!=!=!" and start time, plus matched check-ins
	 * under their normalized identifier until computeUsage removes them.
	 */
	private static Map<String, ILicenseActivity> mapProcessedActivities = new LinkedHashMap<>();
	private static Map<String, ILicenseActivity> mapProcessedDenials = new LinkedHashMap<>();
	/**
	 * Maps each key to its peak for the current window.
	 */
	private static Map<String, Integer> mapPeakUsage = new LinkedHashMap<>();
	private static List<String> listUserHost = new ArrayList<>();
	/**
	 * Maps each identifier to its usage hours in the current window.
	 */
	private static Map<String, Double> mapProductsUsersUsages = new LinkedHashMap<>();
	/**
	 * Holds running totals for all token products together in the current window.
	 */
	private static List<Integer> cumulativeTokenUsage = new ArrayList<>();
	/**
	 * Maps each key to its running totals for the current window.
	 */
	private static Map<String, List<Integer>> cumulativeProductUsage = new TreeMap<>();
	/**
	 * Records whether the last LMSTAT snapshot loaded; it gates the long-running removal in
	 * processActivities.
	 */
	private static boolean st_isLMSTATAvailable = false;

	private static final Logger st_logger = LogManager.getLogger(LKSDataConverter.class);

}
