package com.ibm.icl.converter.core;

import com.ibm.icl.converter.activity.ELMFloatingLicenseActivity;
import com.ibm.icl.converter.activity.EnumLicenseActivityType;
import com.ibm.icl.converter.activity.ILicenseActivity;
import com.ibm.icl.converter.data.ConcurrentPeakUsage;
import com.ibm.icl.converter.data.Server;
import com.ibm.icl.converter.data.UsageActivity;
import com.ibm.icl.converter.data.UserHost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This class contains the logic needed for processing the license activity logs for
 * the ELM-Floating application.
 * </p>
 *
 */
public class ELMFloatingDataConverter implements IDataConverter {

	/** Some private data members **/
	private LocalDateTime conversionStartTime = null;
	private LocalDateTime conversionEndTime = LocalDateTime.now();
	private static ZonedDateTime timeOfLastConversionCycle = null;
	private List<String> logLines = new ArrayList<>();

	/** Data structure to hold the list of all processed activities followed by individual check-ins **/
	private static Map<String, ILicenseActivity> mapProcessedActivities = new LinkedHashMap<>();

	/**
	 * One more Map structure to hold the calculated Peak usage for Products; Key will be
	 * a combination of feature, product name, role and license type
	 */
	private static Map<String, Integer> mapPeakUsage = new LinkedHashMap<>();
	
	/** List of usernames and associated hostnames implied by checkouts **/
	private static List<String> listUserHost = new ArrayList<>();

	/**
	 * This is a map that holds the cumulative peak values for a particular product;
	 * Key will be composed of the feature, product name, role, license type
	 **/
	private static Map<String, List<Integer>> cumulativeProductUsage = new LinkedHashMap<>();
	
	/** Data structure to hold the license usage of all product and user combinations for individual hours **/
	private static Map<String, Double> mapProductsUsersUsages = new LinkedHashMap<>();
	
	/** Logger for this class that will utilize log4j **/
	private static final Logger st_logger = LogManager.getLogger(ELMFloatingDataConverter.class);

	public ELMFloatingDataConverter() {
		// No special code here needed for the constructor at this moment
	}

	@Override
	public int processActivities(List<String> listOfActivities) {
		try {
			this.logLines = listOfActivities;
			// An empty list throws here and is caught below; the reported cycle end is then the
			// field's initial value. The first line is read as given, before sorting.
			ELMFloatingLicenseActivity firstLicenseActivity = (ELMFloatingLicenseActivity) obtainLicenseActivity(logLines.get(0));
			this.conversionStartTime = firstLicenseActivity.getUTCStartTime();
			st_logger.debug("Start Time :- " + this.conversionStartTime);
			// Blocks are whole hours: a start of 10:37:12 becomes 10:00:00, and the first block
			// runs 10:00 to 11:00.
			this.conversionStartTime = this.conversionStartTime.truncatedTo(ChronoUnit.HOURS);
			st_logger.debug("Start Time :- " + this.conversionStartTime);
			this.conversionEndTime = this.conversionStartTime.plusHours(1);
			st_logger.debug("End Time :- " + this.conversionEndTime);
			
			List<ELMFloatingLicenseActivity> listSortedLogLines = new ArrayList<>();
			for (String logLine : logLines) {
				listSortedLogLines.add((ELMFloatingLicenseActivity) obtainLicenseActivity(logLine));
			}
			
			// Sort the Activities on the basis of their associated activity time
			listSortedLogLines.sort(Comparator.comparing(ELMFloatingLicenseActivity::getUTCStartTime));
			
			for (ELMFloatingLicenseActivity currentLicenseActivity : listSortedLogLines) {
				LocalDateTime activityTime = currentLicenseActivity.getUTCStartTime();
				// The list is sorted, so every activity before the block end belongs to the block
				// now being built.
				if (activityTime.isBefore(this.conversionEndTime)) {
					switch (currentLicenseActivity.getType()) {
					case CHECKOUT: {
						handleCheckOut(currentLicenseActivity);
						break;
					}
					case CHECKIN: {
						handleCheckIn(currentLicenseActivity);
						break;
					}
					default: // do nothing
					}
				} else {
					/**
					 * Now we proceed to consolidate all the usage data processed upon so far,
					 * hour by hour, until the hour block containing this activity is reached
					 **/
					while (!activityTime.isBefore(this.conversionEndTime)) {
						if (0 < mapProcessedActivities.size()) {
							computeUsage();
							consolidatePeakValues(this.conversionEndTime);
							consolidateActivityDetails(this.conversionEndTime);
						}
						// Flushes once more than 1000 activities have built up. This bounds memory
						// over long runs of hours.
						if (1000 < DataConversionManager.getInstance().getListOfActivities().size()) {
							DataConversionManager.getInstance().persistUsageData();
						}
						resetDataStructures();
						this.conversionStartTime = this.conversionEndTime;
						st_logger.info("Start Time :- " + this.conversionStartTime);
						this.conversionEndTime = this.conversionStartTime.plusHours(1);
						st_logger.info("End Time :- " + this.conversionEndTime);
					}
					switch (currentLicenseActivity.getType()) {
					case CHECKOUT: {
						handleCheckOut(currentLicenseActivity);
						break;
					}
					case CHECKIN: {
						handleCheckIn(currentLicenseActivity);
						break;
					}
					default: // do nothing
					}
				}
			}
			// Now we proceed to consolidate all the usage data processed upon so far for the last hour block
			computeUsage();
			consolidatePeakValues(this.conversionEndTime);
			consolidateActivityDetails(this.conversionEndTime);
			resetDataStructures();
		} catch (Exception ex) {
			DataConversionManager.getInstance().setConversionStatus(false);
			st_logger.error(ex.getMessage(), ex);
		}
		// Runs after a failure too. The block end is read in the system default zone and stored as
		// a UTC instant.
		Server.getInstance().setLastConversionCycleEndTime(this.conversionEndTime.atZone(ZoneId.systemDefault())
				.withZoneSameInstant(ZoneId.of("UTC")));
		return 1;
	}

	/**
	 * Only per-hour totals and peaks are cleared. mapProcessedActivities and listUserHost are
	 * kept, so open checkouts and known user/host pairs carry into the next block.
	 */
	private void resetDataStructures() {
		mapProductsUsersUsages = new LinkedHashMap<>();
		mapPeakUsage = new LinkedHashMap<>();
		cumulativeProductUsage = new LinkedHashMap<>();
	}

	@Override
	public ILicenseActivity obtainLicenseActivity(String logLine) throws Exception {
		st_logger.trace(logLine);
		ELMFloatingLicenseActivity currentLicenseActivity = new ELMFloatingLicenseActivity();
		currentLicenseActivity.setDetails(logLine);
		st_logger.trace(currentLicenseActivity);
		return currentLicenseActivity;
	}

	/**
	 * <p>
	 * Handles the CheckOut Log
	 * </p>
	 * 
	 * @param currentLicenseActivity Current license activity to process
	 */
	public void handleCheckOut(ELMFloatingLicenseActivity currentLicenseActivity) {
		st_logger.trace("OUT :- " + currentLicenseActivity);

		// A checkout for an identifier still checked out only extends that entry's end time. The
		// new activity object itself is not stored.
		ILicenseActivity matchingActivity = mapProcessedActivities.get(currentLicenseActivity.getIdentifier());
		boolean bIsThereAMatchingBean = false;
		// There is already an open activity with the same identifier
		if (null != matchingActivity && 0 < matchingActivity.getCheckoutCount()) {
			st_logger.trace("Matched :- " + matchingActivity);
			bIsThereAMatchingBean = true;
			matchingActivity.setEndTime(currentLicenseActivity.getEndTime());
			st_logger.trace("Matched :- " + matchingActivity);
		}
		if (!bIsThereAMatchingBean) {
			// No open activity for this checkout yet
			mapProcessedActivities.put(currentLicenseActivity.getIdentifier(), currentLicenseActivity);
			StringBuilder key = new StringBuilder();
			// Six fields joined by "===". The order must match the split in
			// consolidateActivityDetails, and a field holding "===" would shift the fields after
			// it.
			key.append(currentLicenseActivity.getFeature()).append("===").append(currentLicenseActivity.getProductName())
					.append("===").append(currentLicenseActivity.getJTSRoleName()).append("===")
					.append(currentLicenseActivity.getLicenseType()).append("===")
					.append(currentLicenseActivity.getUsername()).append("===")
					.append(currentLicenseActivity.getHostname());
			// Seeds the combination with zero. Combinations that stay at zero are never emitted.
			mapProductsUsersUsages.put(key.toString(), Double.valueOf(0.0D));
		}
	}

	/**
	 * <p>
	 * Handles the CheckIn Log
	 * </p>
	 * 
	 * @param licenseActivity Current license activity to process
	 */
	public void handleCheckIn(ELMFloatingLicenseActivity licenseActivity) {
		st_logger.trace("IN :- " + licenseActivity);

		// A check-in with no open checkout is ignored.
		ILicenseActivity matchingActivity = mapProcessedActivities.get(licenseActivity.getIdentifier());
		if (null != matchingActivity && 0 < matchingActivity.getCheckoutCount()) {
			st_logger.trace("Matched :- " + matchingActivity);
			matchingActivity.setUTCEndTime(licenseActivity.getUTCEndTime());
			matchingActivity.decrementCheckoutCount();
			st_logger.trace("Matched :- " + matchingActivity);
			// Stored under identifier + "===" so it does not overwrite the checkout. computeUsage
			// uses it once to lower the peaks, then drops it.
			mapProcessedActivities.put(licenseActivity.getIdentifier() + "===", licenseActivity);
		}
	}

	/**
	 * <p>
	 * Computes the license usage of the processed activities within the current one hour block
	 * & accumulates it per feature, product, role, license type, user & host combination
	 * </p>
	 * <p>
	 * For each processed activity:-
	 * <ol>
	 * <li>If the start time is before the current start, the current start is used instead</li>
	 * <li>If the end time is null or after the current end, the current end is used instead</li>
	 * <li>Check-in placeholders and fully checked-in activities are removed from the map</li>
	 * </ol>
	 * </p>
	 */
	public void computeUsage() {
		Map.Entry<String, ILicenseActivity> entry = null;
		Iterator<Map.Entry<String, ILicenseActivity>> mapIterator = mapProcessedActivities.entrySet().iterator();
		try {
			while (mapIterator.hasNext()) {
				entry = mapIterator.next();
				ELMFloatingLicenseActivity currentActivity = (ELMFloatingLicenseActivity) entry.getValue();
				st_logger.trace(currentActivity);
				// Runs for placeholders as well: checkouts raise the running count and check-ins
				// lower it.
				updatePeakValues(currentActivity);	
				if (EnumLicenseActivityType.CHECKIN == currentActivity.getType()) {
					/** Current activity is just a check-in placeholder; not checkout **/
					mapIterator.remove();	// No Entry, delete it
				} else {
					String userHostPair = currentActivity.getUsername() + "===" + currentActivity.getHostname();
					// listUserHost is never reset, so each pair is reported once across all
					// blocks.
					if (!listUserHost.contains(userHostPair)) {
						/** This user & host is not yet present in the user host list processed so far **/
						listUserHost.add(userHostPair);
						DataConversionManager.getInstance().getListOfUserHosts().add(
								new UserHost(currentActivity.getUsername(), currentActivity.getHostname()));
					}
					StringBuilder key = new StringBuilder();
					key.append(currentActivity.getFeature()).append("===").append(currentActivity.getProductName())
							.append("===").append(currentActivity.getJTSRoleName()).append("===")
							.append(currentActivity.getLicenseType()).append("===")
							.append(currentActivity.getUsername()).append("===").append(currentActivity.getHostname());

					/**
					 * Now Time to get the effective start / end time
					 * Start Time is brought to the current start in case it falls before it
					 * End time will be its real time, brought to the current end time in case it falls after
					 * the current end
					 **/
					LocalDateTime effectiveStartTime = currentActivity.getUTCStartTime();					
					// Clips usage to the block. A checkout at 09:40 with a check-in at 10:25, in
					// block 10:00–11:00, counts 10:00–10:25 = 1500 s / 3600 = 0.4167 h.
					if (effectiveStartTime.isBefore(this.conversionStartTime)) {
						effectiveStartTime = this.conversionStartTime;
					}
					LocalDateTime effectiveEndTime = currentActivity.getUTCEndTime();
					// A null end means still checked out, so usage runs to the block end.
					if (null == effectiveEndTime || effectiveEndTime.isAfter(this.conversionEndTime)) {
						effectiveEndTime = this.conversionEndTime;
					}					
					BigDecimal bdUsageDuration = new BigDecimal(
							(effectiveEndTime.toEpochSecond(ZoneOffset.UTC) - effectiveStartTime.toEpochSecond(ZoneOffset.UTC)) / 3600D);
					// Rounded to 4 decimals, half up, before being summed.
					bdUsageDuration = bdUsageDuration.setScale(4, RoundingMode.HALF_UP);

					Double licenseUsageDuration = Double.valueOf(bdUsageDuration.doubleValue());
					// Several activities with the same key add up within the block.
					if (null != mapProductsUsersUsages.get(key.toString())) {
						licenseUsageDuration = Double.valueOf(
								licenseUsageDuration.doubleValue() + mapProductsUsersUsages.get(key.toString()).doubleValue());
					}
					mapProductsUsersUsages.put(key.toString(), licenseUsageDuration);
					st_logger.trace(licenseUsageDuration);
					// Fully checked-in entries leave the map. Entries still checked out stay and
					// are counted again next hour.
					if (0 == currentActivity.getCheckoutCount()) {
						mapIterator.remove();
					}
				} // Checkout handling
			} // for Map
		} catch (Exception ex) {
			DataConversionManager.getInstance().setConversionStatus(false);
			st_logger.error(entry.getValue());
			st_logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * <p>
	 * Handles the updating the Peak values of each license activity
	 * </p>
	 * 
	 * @param licenseActivity Current license activity to process
	 */
	private void updatePeakValues(ILicenseActivity licenseActivity) {
		st_logger.trace(licenseActivity);
		String elmParentKey = null;
		int elmParentPeak = 0;
		List<Integer> listOfELMParentPeaks = null;
		// Product-level key with the literal text "null" in the role position. It splits into
		// three parts, which is how consolidatePeakValues tells it apart.
		elmParentKey = licenseActivity.getProductName() + "===null===" + licenseActivity.getLicenseType();
		st_logger.trace(elmParentKey);
		listOfELMParentPeaks = cumulativeProductUsage.get(elmParentKey);
		if (null == listOfELMParentPeaks) {
			listOfELMParentPeaks = new ArrayList<Integer>();
		}
		if (0 != listOfELMParentPeaks.size()) {
			elmParentPeak = listOfELMParentPeaks.get(listOfELMParentPeaks.size() - 1);
		}
		st_logger.trace(elmParentPeak);
		// Four-part key per feature, product, role and license type.
		String key = licenseActivity.getFeature() + "===" + licenseActivity.getProductName() + "==="
				+ licenseActivity.getJTSRoleName() + "===" + licenseActivity.getLicenseType();
		Integer currentPeak = 0;
		List<Integer> listOfPeaks = cumulativeProductUsage.get(key);
		st_logger.trace(key);
		if (null == listOfPeaks) {
			listOfPeaks = new ArrayList<Integer>();
		} 
		if (0 != listOfPeaks.size()) {
			currentPeak = listOfPeaks.get(listOfPeaks.size() - 1);
		}
		st_logger.trace(elmParentPeak);
		// Each list is a running count of concurrent licenses. Checkouts of 1 and 2 followed by a
		// check-in of 1 give [1, 3, 2].
		if (EnumLicenseActivityType.CHECKOUT == licenseActivity.getType()) {
			listOfPeaks.add(currentPeak + licenseActivity.getLicenseCount());
			if (null != listOfELMParentPeaks) {
				listOfELMParentPeaks.add(elmParentPeak + licenseActivity.getLicenseCount());
				st_logger.trace(listOfELMParentPeaks);
			}
		} else if (EnumLicenseActivityType.CHECKIN == licenseActivity.getType()) {
			listOfPeaks.add(currentPeak - licenseActivity.getLicenseCount());
			if (null != listOfELMParentPeaks) {
				listOfELMParentPeaks.add(elmParentPeak - licenseActivity.getLicenseCount());
			}
		}
		cumulativeProductUsage.put(key, listOfPeaks);
		// Sorting a copy gives the maximum without disturbing the order of the running list; for
		// [1, 3, 2] the peak is 3. The lists are cleared every hour, so peaks are per block.
		List<Integer> listOfPeaksTemp = new ArrayList<Integer>(listOfPeaks);
		Collections.sort(listOfPeaksTemp);
		mapPeakUsage.put(key, listOfPeaksTemp.get(listOfPeaksTemp.size() - 1));
		st_logger.trace("Key :- " + key + "; Peak :- " + mapPeakUsage.get(key));
		
		cumulativeProductUsage.put(elmParentKey, listOfELMParentPeaks);
		List<Integer> listOfELMParentPeaksTemp = new ArrayList<Integer>(listOfELMParentPeaks);
		Collections.sort(listOfELMParentPeaksTemp);
		mapPeakUsage.put(elmParentKey, listOfELMParentPeaksTemp.get(listOfELMParentPeaksTemp.size() - 1));
		st_logger.trace("Key :- " + elmParentKey + "; Peak :- " + mapPeakUsage.get(elmParentKey));

		st_logger.trace(cumulativeProductUsage.get(key));
		st_logger.trace(cumulativeProductUsage.get(elmParentKey));
		st_logger.trace(mapPeakUsage.get(key));
		st_logger.trace(mapPeakUsage.get(elmParentKey));
	}
	
	/**
	 * <p>
	 * This method turns the accumulated usage of each feature, product, role, license type, user & host
	 * combination for the given time frame into usage activities
	 * </p>
	 * 
	 * @param endTime End time to consider
	 */
	private void consolidateActivityDetails(LocalDateTime endTime) {
		// Emits one record per combination with positive usage, stamped with the block end.
		// License hours and product usage hours are both the clipped duration.
		Iterator<Map.Entry<String, Double>> mapIterator = mapProductsUsersUsages.entrySet().iterator();
		while (mapIterator.hasNext()) {
			Map.Entry<String, Double> entry = mapIterator.next();
			// Indexes 0–5 follow the key order built in handleCheckOut and computeUsage.
			String[] keyConstituents = entry.getKey().split("===");
			Double licenseUsageDuration = entry.getValue();
			if (0 < licenseUsageDuration.doubleValue()) {
				UsageActivity licenseActivity = new UsageActivity();
				licenseActivity.setTime(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(endTime));
				licenseActivity.setFeature(keyConstituents[0]);
				licenseActivity.setProduct(keyConstituents[1]);
				licenseActivity.setElmRoleName(keyConstituents[2]);
				licenseActivity.setType(keyConstituents[3]);
				licenseActivity.setUsername(keyConstituents[4]);
				licenseActivity.setHost(keyConstituents[5]);
				licenseActivity.setLicenseHours(licenseUsageDuration);
				licenseActivity.setProductUsageHours(licenseUsageDuration);
				DataConversionManager.getInstance().getListOfActivities().add(licenseActivity);
			}
		}
	}
	
	/**
	 * <p>
	 * This method builds the Peak Usage details for each key at the given time frame's end time
	 * & adds them to the list of peak usages.
	 * </p>
	 * 
	 * @param endTime End time to consider
	 */
	private void consolidatePeakValues(LocalDateTime endTime) {
		Iterator<Map.Entry<String, Integer>> mapIterator = mapPeakUsage.entrySet().iterator();
		while (mapIterator.hasNext()) {
			Map.Entry<String, Integer> entry = mapIterator.next();
			String[] keyConstituents = entry.getKey().split("===");
			ConcurrentPeakUsage peakUsage = new ConcurrentPeakUsage();
			// Three parts mean the product-level key: product, the text "null", license type. The
			// feature name is made from the product.
			if (3 == keyConstituents.length) {
				// Product level key; the feature is derived from the product name itself
				peakUsage.setFeature("JAZZ_FLOATING_" + keyConstituents[0]);
				peakUsage.setProduct(keyConstituents[0]);
				peakUsage.setElmRoleName(keyConstituents[1]);
				peakUsage.setType(keyConstituents[2]);
			} else {
				peakUsage.setFeature(keyConstituents[0]);
				peakUsage.setProduct(keyConstituents[1]);
				peakUsage.setElmRoleName(keyConstituents[2]);
				peakUsage.setType(keyConstituents[3]);				
			}
			peakUsage.setTime(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(endTime));
			// No denial data is produced here; it is always 0.
			peakUsage.setDenial(0);
			peakUsage.setPeak(entry.getValue());
			DataConversionManager.getInstance().getListOfPeakUsages().add(peakUsage);
		}
	}

	@Override
	public ZonedDateTime getTimeOfLastConversionCycle() {
		// Static, so every instance shares one value.
		return ELMFloatingDataConverter.timeOfLastConversionCycle;
	}

	@Override
	public void setTimeOfLastConversionCycle(ZonedDateTime endTime) {
		ELMFloatingDataConverter.timeOfLastConversionCycle = endTime;
	}

	/** Static Getters and Setters for the Maps and List defined in this class **/
	public static List<String> getListOfUserHosts() {
		return listUserHost;
	}
	public static Map<String, ILicenseActivity> getProcessedActivities() {
		return mapProcessedActivities;
	}
	/**
	 * Stores a copy of the given list.
	 */
	public static void setUserHostList(List<String> listOfUserHosts) {
		listUserHost = new ArrayList<String>(listOfUserHosts);
	}
	/**
	 * Stores a copy as a TreeMap, so iteration then follows key order, not insertion order.
	 */
	public static void setProcessedActivities(Map<String, ILicenseActivity> mapLastSavedProcessedActivities) {
		mapProcessedActivities = new TreeMap<String, ILicenseActivity>(mapLastSavedProcessedActivities);
	}
} // End of class ELMFloatingDataConverter
