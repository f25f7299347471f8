package com.ibm.icl.converter.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.cleanup.DataPruner;
import com.ibm.icl.converter.activity.ILicenseActivity;
import com.ibm.icl.converter.data.ConcurrentPeakUsage;
import com.ibm.icl.converter.data.DenialActivity;
import com.ibm.icl.converter.data.Server;
import com.ibm.icl.converter.data.UsageActivity;
import com.ibm.icl.converter.data.UserHost;
import com.ibm.icl.converter.data.desrializers.LicenseActivityForELMFloating;
import com.ibm.icl.converter.data.desrializers.LicenseActivityForLKS;
import com.ibm.icl.converter.data.desrializers.LicenseDefinitions;
import com.ibm.icl.lks.licenses.License;
import com.ibm.icl.lks.licenses.LicenseFileParser;
import com.ibm.icl.lks.licenses.LicenseManager;
import com.ibm.icl.lks.statistics.LMSTATDataCollector;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton Class responsible for invoking data conversion cycles for the
 * supported agent types. This class is also responsible for maintaining,
 * checkpointing and reporting the details of the target server to which
 * the agent is talking to.
 *
 *
 */
public class DataConversionManager {

	/**
	 *
	 * Private constructor called internally by the getInstance method for
	 * creating a singleton object of this class.
	 *
	 */
	private DataConversionManager() {

	}//End of method

	/**
	 * Static method responsible for creation of a singleton object of this class.
	 * @return Singleton object of DataConversionManager.
	 */
	public static DataConversionManager getInstance() {
		if (null == st_Manager) {
			st_Manager = new DataConversionManager();

			// This runs once, when the instance is first created and before it is returned.
			st_Manager.determineAgentCharacteristics();
		}
		
		return st_Manager;
	}//End of method

	/**
	 * This method is responsible for determining the characteristics of the 
	 * monitored server i.e. agent type, future data collection, etc ... 
	 */
	private void determineAgentCharacteristics() {
		agentType = (String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LOG_FILE_TYPE");
		logFileLocation = (String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LOG_FILE_PATH");

		// LOG_FILE_TYPE must be set, or this throws on the first getInstance call. Only LKS agents
		// read the license folder and start LMSTAT collection.
		if (agentType.equals("LKS")) {
			licenseFiles = (String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LICENSE_FILES_LOCATION");
			startLMSTATDataCollection();
		}
	}//End of method

	/**
	 * This method is responsible for fetching checkpoint data after agent
	 * restart so that data conversion continues from where it was last saved.
	 *
	 */
	public void populateServerDetails() {
		try {
			String filePath = null;

			filePath = GenericUtilities.st_AgentHomePath + "/Data/Reporting/Conversion/Server.json";

			// No checkpoint means a first start: nothing is restored and prepareForRecomputation
			// is not called.
			if (!Files.exists(Paths.get(filePath).normalize())) {
				return;
			}

			String serverDetails = null;

			serverDetails = new String(Files.readAllBytes(Paths.get(filePath).normalize()), "UTF-8");

			// An empty file, such as one left by the truncation in prepareForRecomputation,
			// restores nothing and does not trigger a reset.
			if (!serverDetails.isEmpty()) {
				st_logger.trace(serverDetails);
				// Server.json holds the checkpoint as one JSON string literal, because
				// writeServerDetails hands a String to the ObjectMapper. Removing the escaped
				// quotes and the outer "{ and }" leaves plain Key:value pairs separated by commas.
				serverDetails = serverDetails.replace("\\\"", "");
				serverDetails = serverDetails.replace("\"{", "");
				serverDetails = serverDetails.replace("}\"", "");
				// Fields are read by position, so this layout must match the template in
				// writeServerDetails: 0 Host, 1 Type, 2 Port, 3 LogFilePath, 4 Line, 5 Time, 6 to
				// 9 the fetch counters, and 10 LastProcessedLogLine, which is never read. A comma
				// inside any of the first ten values shifts every later index.
				String[] arrServerDetails = serverDetails.split(",");

				Server.getInstance().setHost(arrServerDetails[0].split(":")[1].trim());
				Server.getInstance().setPort(Integer.valueOf(arrServerDetails[2].trim().split(":")[1].trim()));
				Server.getInstance().setType(arrServerDetails[1].trim().split(":")[1].trim());

				// The path and the time keep everything after the first colon, since their values
				// may contain colons themselves; "LogFilePath:C:/logs/a.log" gives
				// "C:/logs/a.log". The other fields take only the second colon-separated piece.
				logFileLocation = arrServerDetails[3].trim().substring(arrServerDetails[3].trim().indexOf(":") + 1).trim();
				Server.getInstance().setCurrentLogFilePath(logFileLocation);

				Server.getInstance().setNextConversionLineNumber(Integer.valueOf(arrServerDetails[4].trim().split(":")[1].trim()));

				Server.getInstance().setUserDataFetchCounter(Integer.valueOf(arrServerDetails[6].trim().split(":")[1].trim()));
				Server.getInstance().setActivityFetchCounter(Integer.valueOf(arrServerDetails[7].trim().split(":")[1].trim()));
				Server.getInstance().setPeakFetchCounter(Integer.valueOf(arrServerDetails[8].trim().split(":")[1].trim()));
				Server.getInstance().setDenialFetchCounter(Integer.valueOf(arrServerDetails[9].trim().split(":")[1].trim()));

				String lastCycleConversionEndTime = arrServerDetails[5].trim().substring(arrServerDetails[5].trim().indexOf(":") + 1).trim();
				// writeServerDetails writes the literal null when no cycle has finished yet.
				if (null != lastCycleConversionEndTime && !lastCycleConversionEndTime.equals("null")) {
					Server.getInstance().setLastConversionCycleEndTime(ZonedDateTime.parse(lastCycleConversionEndTime, DateTimeFormatter.ofPattern ( "yyyy-MM-dd'T'HH:mm:ss[XXX][X]" ).withLocale( Locale.getDefault())));
				}

				// This either resumes from the saved data sets and starts conversion, or wipes
				// saved data and resets the checkpoint. The counters below are copied afterwards,
				// so they carry whichever values that left on Server.
				prepareForRecomputation();
				userDataFetchCounter = Server.getInstance().getUserDataFetchCounter();
				activityFetchCounter = Server.getInstance().getActivityFetchCounter();
				peakFetchCounter = Server.getInstance().getPeakFetchCounter();
				denialFetchCounter = Server.getInstance().getDenialFetchCounter();
			} else {
				st_logger.error("Server Data Missing");
			}
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
			// After a failed restore, getConversionStatus reports false.
			isConversionOngoing = false;
		}
	}//End of method

	/**
	 * If the recompute marker file exists, this method resumes conversion from
	 * the saved data sets. Otherwise it clears the saved conversion and LMSTAT
	 * data and resets the server checkpoint for a complete recomputation.
	 *
	 */
	private void prepareForRecomputation() {
		try {
			// The marker decides resume versus full recomputation. If it is absent, all saved
			// conversion and LMSTAT data are wiped before the marker is created.
			if (Files.exists(GenericUtilities.validateFilePath(Paths.get(GenericUtilities.st_AgentHomePath + "/Data/Reporting/Conversion/.recompute").normalize()), LinkOption.NOFOLLOW_LINKS)) {
				st_logger.trace("Recomputation done");
				getInstance().loadLastSavedDataSet();
				getInstance().startUsageDataConversion();
				return;
			} else {
				try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(Paths.get(GenericUtilities.st_AgentHomePath
						+"/Data/Reporting/Conversion").normalize(), "*")) {
					for (Path newDirectoryStreamItem : newDirectoryStream) {
						// Files are truncated to zero length rather than deleted, Server.json
						// included. The next start then reads an empty checkpoint and only logs
						// that server data is missing. An entry that cannot be truncated ends the
						// loop, but the LMSTAT cleanup still runs.
						Files.write(newDirectoryStreamItem, "".getBytes(), StandardOpenOption.TRUNCATE_EXISTING);
						st_logger.trace(newDirectoryStreamItem.getFileName());
					}
				} catch (Exception e) {
					st_logger.error(e.getMessage(), e);
				}

				// We also need to clean the files that hold LMSTAT data
				FileUtils.cleanDirectory(new File(GenericUtilities.st_AgentHomePath
						+"/Data/Reporting/LMSTAT"));

				// The marker is created after the wipe, so the next restart resumes instead of
				// wiping again.
				Files.createFile(GenericUtilities.validateFilePath(Paths.get(GenericUtilities.st_AgentHomePath + "/Data/Reporting/Conversion/.recompute").normalize()));
			}

			// Only the reset path reaches this; the resume path returns above and keeps the
			// restored checkpoint.
			Server.getInstance().setHost(null);
			Server.getInstance().setPort(0);
			Server.getInstance().setCurrentLogFilePath(null);

			Server.getInstance().setActivityFetchCounter(0);
			Server.getInstance().setPeakFetchCounter(0);
			Server.getInstance().setUserDataFetchCounter(0);
			Server.getInstance().setDenialFetchCounter(0);

			Server.getInstance().setLastConversionCycleEndTime(null);
			Server.getInstance().setNextConversionLineNumber(0);
		} catch(Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
	}//End of method

	/**
	 * Method that schedules LMSTAT data collection every one minute.
	 *
	 */
	private void startLMSTATDataCollection() {
		try {
			LMSTATDataCollector lmstatDataCollector = new LMSTATDataCollector();

			// The first run is one minute from now, then one every minute. With a fixed rate, an
			// exception thrown by one run stops all later runs.
			ApplicationContextLoaderListener
				.getExecutorService()
				.scheduleAtFixedRate(lmstatDataCollector, 1, 1, TimeUnit.MINUTES);

			st_logger.trace("LMSTAT Output Collection Initiated");
		} catch (Exception ex) {
			isConversionOngoing = false;
			st_logger.error(ex.getMessage(), ex);
		}
	}//End of method

	/**
	 * This method is responsible for starting the usage data conversion cycles for the
	 * monitored server.
	 */
	public void startUsageDataConversion() {
		// LKS agents need imported licenses before conversion can start. This return leaves the
		// started flag unset, so the call can be repeated after import.
		if (agentType.equals("LKS") && 0 == LicenseFileParser.getUniqueLicenses().size()) {
			st_logger.info("Conversion cannot be started. Import licenses first.");
			return;
		}

		// The flag is static and set before scheduling, so only the first call schedules the
		// conversion task and the data pruner. Later calls return until
		// setConversionStartStatus(false) is called.
		if (st_HasConversionStarted) {
			st_logger.info("Conversion already started.");
			return;
		}

		st_HasConversionStarted = true;

		st_logger.info("Proceeding with Conversion");
		
		// Create the recompute file if it doesn't exist
		
		try {
			// The marker makes saved data resumable on the next restart. The expected failure when
			// it already exists is ignored.
			Files.createFile(GenericUtilities.validateFilePath(Paths.get(GenericUtilities.st_AgentHomePath + "/Data/Reporting/Conversion/.recompute").normalize()));
		} catch (Exception e) {
			// The file may already exist
		}

		DataConversionHandler conversionTask = null;
		// The line number and last cycle time come from the Server checkpoint, so
		// populateServerDetails must run first for conversion to continue where it stopped.
		conversionTask = new DataConversionHandler(agentType, logFileLocation, Server.getInstance().getNextConversionLineNumber(), Server.getInstance().getLastConversionCycleTime());

		// The task runs once, one minute from now.
		ApplicationContextLoaderListener.getExecutorService().schedule(conversionTask, 1, TimeUnit.MINUTES);
		startDataPruning();
	}//End of method

	/**
	 * Method responsible for scheduling the data pruner to run upon every day at midnight.
	 *
	 */
	private void startDataPruning() {
		try {
			ZonedDateTime timeRightNow = ZonedDateTime.now();

			// @formatter:off
			ZonedDateTime timeAtMidnight = timeRightNow.plusDays(1);

			// This is the next day's date at 00:00:00; at 22:30:15 the first run is 5385 seconds
			// away. Nanoseconds are carried over from now, so the difference is whole seconds.
			timeAtMidnight = timeAtMidnight
					.withHour(0)
					.withMinute(0)
					.withSecond(0);
			st_logger.trace(timeAtMidnight);
			// @formatter:on

			long initialDelay = Duration.between(timeRightNow, timeAtMidnight).getSeconds();

			st_logger.info("Seconds before Data Pruner runs for the first time :- " + initialDelay);

			ApplicationContextLoaderListener
				.getExecutorService()
				.scheduleAtFixedRate(new DataPruner(), initialDelay, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
		} catch (Exception ex) {
			// A failure is logged only at trace level, and the pruner stays unscheduled.
			st_logger.trace(ex.getMessage(), ex);
		}
	}//End of method

	/**
	 * Method responsible for conversion of license data from the monitored server.
	 *
	 */
	public void convertLicenseData() {
		Server thisServer = Server.getInstance();
		LicenseManager lm = new LicenseManager(thisServer.getHost(), thisServer.getPort(), licenseFiles);
		// Each call starts a new, unpooled thread. Host and port are whatever Server holds at that
		// moment: null and 0 after a reset.
		Thread th = new Thread(lm);
		th.start();
	}//End of method

	/**
	 * Method responsible for writing the current server information into the Server.json file.
	 *
	 */
	public void writeServerDetails(String hostname) {
		Server thisServer = Server.getInstance();

		if (null != hostname) {
			thisServer.setHost(hostname);
		} else {
			// A null hostname keeps the host already held by Server.
			thisServer.setHost(thisServer.getHost());
		}

		// The port always comes from HTTPS_PORT and replaces any restored port.
		thisServer.setPort(Integer.valueOf(ApplicationContextLoaderListener.getAgentConfiguration().getString("HTTPS_PORT")));
		// A log path restored from the checkpoint is kept; the configured path is used only when
		// none is set.
		if (null == thisServer.getCurrentLogFilePath()) {
			thisServer.setCurrentLogFilePath(ApplicationContextLoaderListener.getAgentConfiguration().getString("LOG_FILE_PATH"));
		}
		logFileLocation = thisServer.getCurrentLogFilePath();
		thisServer.setType(agentType);

		String jsonRepresentation = null;

		// This template's field order is the positional layout that populateServerDetails reads
		// back. Values are inserted without escaping, so fields may only be added at the end, and
		// both places must change together.
		jsonRepresentation = "{\"Host\":<host>,\"Type\":<type>,\"Port\":<port>,\"LogFilePath\":<logFilePath>,\"Line\":<lineno>,"
				+ "\"Time\":<time>,\"UserFetch\":<userFetch>,\"ActivityFetch\":<activityFetch>,\"PeakFetch\":<peakFetch>,\"DenialFetch\":<denialFetch>,"
				+ "\"LastProcessedLogLine\":<lastProcessedLogLine>}";

		jsonRepresentation = jsonRepresentation.replace("<host>", "\"" + thisServer.getHost() + "\"");
		jsonRepresentation = jsonRepresentation.replace("<type>", "\"" + thisServer.getType() + "\"");
		jsonRepresentation = jsonRepresentation.replace("<port>", String.valueOf(thisServer.getPort()));
		jsonRepresentation = jsonRepresentation.replace("<logFilePath>", "\"" + logFileLocation + "\"");
		jsonRepresentation = jsonRepresentation.replace("<lineno>", String.valueOf(thisServer.getNextConversionLineNumber()));

		if (null != thisServer.getLastConversionCycleTime()) {
			// The time is written with a literal Z whatever its zone, and populateServerDetails
			// reads that Z as a zero offset.
			jsonRepresentation = jsonRepresentation.replace("<time>", thisServer.getLastConversionCycleTime().format(DateTimeFormatter.ofPattern ( "yyyy-MM-dd'T'HH:mm:ss'Z'" )));
		} else {
			jsonRepresentation = jsonRepresentation.replace("<time>", "null");
		}

		jsonRepresentation = jsonRepresentation.replace("<userFetch>", String.valueOf(thisServer.getUserDataFetchCounter()));
		jsonRepresentation = jsonRepresentation.replace("<activityFetch>", String.valueOf(thisServer.getActivityFetchCounter()));
		jsonRepresentation = jsonRepresentation.replace("<peakFetch>", String.valueOf(thisServer.getPeakFetchCounter()));
		jsonRepresentation = jsonRepresentation.replace("<denialFetch>", String.valueOf(thisServer.getDenialFetchCounter()));

		if (null != thisServer.getLastProcessedLogLine()) {
			// This value is inserted raw and last, so commas in it only add trailing fields that
			// populateServerDetails does not read.
			jsonRepresentation = jsonRepresentation.replace("<lastProcessedLogLine>", thisServer.getLastProcessedLogLine());
		} else {
			jsonRepresentation = jsonRepresentation.replace("<lastProcessedLogLine>", "null");
		}

		try {
			// Writing a String through the ObjectMapper stores it as a quoted, escaped JSON string
			// rather than as an object.
			ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(GenericUtilities.st_AgentHomePath + "/Data/Reporting/Conversion/Server.json").normalize().toFile(), jsonRepresentation);
			st_logger.info(thisServer);
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
	}//End of method

	/**
	 * Method responsible for returning the list of known userhosts
	 * from data converter.
	 */
	public List<UserHost> getListOfUserHosts() {
		return listUserHosts;
	}//End of method

	/**
	 * Method responsible for returning the list of truncated activities
	 * from data converter.
	 */
	public List<UsageActivity> getListOfActivities() {
		return listActivities;
	}//End of method
	
	/**
	 * Method responsible for returning the list of truncated 
	 * concurrent peak usages from data converter.
	 */
	public List<ConcurrentPeakUsage> getListOfPeakUsages() {
		return listPeakUsages;
	}//End of method
	
	/**
	 * Method responsible for returning the list of truncated 
	 * denials from data converter.
	 */
	public List<DenialActivity> getListOfDenials() {
		return listDenials;
	}//End of method

	/**
	 * Method responsible for persisting usage data onto disk in JSON format.
	 * After persisting data onto disk, this method also triggers the preservation
	 * of internal data structures.
	 */
	public void persistUsageData() {
		try {
			String dataDirectoryLocation = System.getProperty("ICLAGENT_HOME") + "/Data/Reporting/Conversion";

			st_logger.debug("User Hosts :- " + listUserHosts.size());
			st_logger.debug("Activities :- " + listActivities.size());
			st_logger.debug("Peaks :- " + listPeakUsages.size());

			// An empty list writes no file and leaves its counter alone, so serial numbers count
			// only written chunks. A counter advances only after its write succeeds.
			// New lists replace the old ones instead of clearing them, so lists already returned
			// by the getters keep their contents. Each list is replaced once it is written, so a
			// failed write leaves that list and the ones after it for the next call.
			if (0 < listUserHosts.size()) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(dataDirectoryLocation + "/UserHost_" + userDataFetchCounter + ".json").normalize().toFile(), listUserHosts);
				userDataFetchCounter++;
				Server.getInstance().setUserDataFetchCounter(userDataFetchCounter);
				listUserHosts = new ArrayList<>();
			}

			if(0 < listActivities.size()) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(dataDirectoryLocation + "/Activities_" + activityFetchCounter + ".json").normalize().toFile(), listActivities);
				activityFetchCounter++;
				Server.getInstance().setActivityFetchCounter(activityFetchCounter);
				listActivities = new ArrayList<>();
			}


			if(0 < listPeakUsages.size()) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(dataDirectoryLocation + "/PeakUsage_" + peakFetchCounter + ".json").normalize().toFile(), listPeakUsages);
				peakFetchCounter++;
				Server.getInstance().setPeakFetchCounter(peakFetchCounter);
				listPeakUsages = new ArrayList<>();
			}

			if(0 < listDenials.size()) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(dataDirectoryLocation + "/Denials_" + denialFetchCounter + ".json").normalize().toFile(), listDenials);
				denialFetchCounter++;
				Server.getInstance().setDenialFetchCounter(denialFetchCounter);
				listDenials = new ArrayList<>();
			}
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		} finally {
			// This runs even after a failed write, so the checkpoint carries the counters reached
			// so far.
			writeServerDetails(null);
			preserveDataStructures();
		}
	} //End of method

	/**
	 *	This method is responsible for saving / checkpointing internal data
	 *	structures so that processing can resume from the time after agent
	 *	gets restarted.
	 */
	public void preserveDataStructures() {
		try {
			String dataDirectoryLocation = System.getProperty("ICLAGENT_HOME") + "/Data/Reporting/Conversion";

			Map<String, License> mapUniqueLicenses = LicenseFileParser.getUniqueLicenses();

			// Each data set is written only when present, and an exception stops the remaining
			// writes.
			if (null != mapUniqueLicenses) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(dataDirectoryLocation + "/ExistingLicenses.json").normalize().toFile(), mapUniqueLicenses);
			}

			List<String> listUniqueUserHosts = DataConversionHandler.getListOfUserHosts();

			if (null != listUniqueUserHosts) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(dataDirectoryLocation + "/KnownUserHosts.json").normalize().toFile(), listUniqueUserHosts);
			}

			Map<String, ILicenseActivity> mapUniqueActivities = DataConversionHandler.getProcessedActivities();

			if (null != mapUniqueActivities) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(dataDirectoryLocation + "/ProcessedActivities.json").normalize().toFile(), mapUniqueActivities);
			}

			Map<String, ILicenseActivity> mapUniqueDenials = DataConversionHandler.getProcessedDenials();

			if (null != mapUniqueDenials) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(dataDirectoryLocation + "/ProcessedDenials.json").normalize().toFile(), mapUniqueDenials);
			}
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
	}//End of method

	/**
	 * This method is responsible for loading the saved / checkpointed data sets
	 * from a previous run of data conversion activity.
	 */
	public void loadLastSavedDataSet() {
		try {
			String dataDirectoryLocation = System.getProperty("ICLAGENT_HOME") + "/Data/Reporting/Conversion";

			SimpleModule module = new SimpleModule();

			if(Files.exists(Paths.get(dataDirectoryLocation + "/ExistingLicenses.json").normalize())) {
				Map<String, License> mapSavedUniqueLicenses = null;

				// Registering on the shared ObjectMapper makes this deserializer apply to later
				// Map reads through that mapper too.
				module.addDeserializer(Map.class, new LicenseDefinitions());
				ApplicationContextLoaderListener.getObjectMapper().registerModule(module);

				mapSavedUniqueLicenses = ApplicationContextLoaderListener.getObjectMapper().readValue(Paths.get(dataDirectoryLocation + "/ExistingLicenses.json").normalize().toFile(), new TypeReference<Map<String, License>>(){});
				LicenseFileParser.setUniqueLicenses(mapSavedUniqueLicenses);
				mapSavedUniqueLicenses.forEach((k, v) -> {
					st_logger.trace(k + "===" + v);
				});
			}

			if (Files.exists(Paths.get(dataDirectoryLocation + "/KnownUserHosts.json").normalize())) {
				List<String> listOfUserHosts = null;

				listOfUserHosts = ApplicationContextLoaderListener.getObjectMapper().readValue(Paths.get(dataDirectoryLocation + "/KnownUserHosts.json").normalize().toFile(), new TypeReference<List<String>>() {});
				DataConversionHandler.setUserHostList(listOfUserHosts, agentType);

				listOfUserHosts.forEach((x) -> {st_logger.trace(x);});
			}

			// Without saved activities, saved denials are not loaded either.
			if (!Files.exists(Paths.get(dataDirectoryLocation + "/ProcessedActivities.json").normalize())) {
				return;
			}

			if (agentType.equals("LKS")) {
				Map<String, ILicenseActivity> mapProcessedActivities = null;

				module.addDeserializer(Map.class, new LicenseActivityForLKS());
				ApplicationContextLoaderListener.getObjectMapper().registerModule(module);

				mapProcessedActivities = ApplicationContextLoaderListener.getObjectMapper().readValue(Paths.get(dataDirectoryLocation + "/ProcessedActivities.json").normalize().toFile(), new TypeReference<Map<String, ILicenseActivity>>(){});
				DataConversionHandler.setProcessedActivities(mapProcessedActivities, agentType);
				mapProcessedActivities.forEach((k, v) -> {st_logger.trace(k + "===" + v);});

				// Denials are restored only for LKS, and they are read with the LKS activity
				// deserializer registered above.
				if (Files.exists(Paths.get(dataDirectoryLocation + "/ProcessedDenials.json").normalize())) {
					Map<String, ILicenseActivity> mapProcessedDenials = null;

					mapProcessedDenials = ApplicationContextLoaderListener.getObjectMapper().readValue(Paths.get(dataDirectoryLocation + "/ProcessedDenials.json").normalize().toFile(), new TypeReference<Map<String, ILicenseActivity>>(){});
					DataConversionHandler.setProcessedDenials(mapProcessedDenials);
					mapProcessedDenials.forEach((k, v) -> {st_logger.trace(k + "===" + v);});
				}
			} else if (agentType.equals("ELM_FLOATING")) {
				Map<String, ILicenseActivity> mapProcessedActivities = null;

				module.addDeserializer(Map.class, new LicenseActivityForELMFloating());
				ApplicationContextLoaderListener.getObjectMapper().registerModule(module);

				mapProcessedActivities = ApplicationContextLoaderListener.getObjectMapper().readValue(Paths.get(dataDirectoryLocation + "/ProcessedActivities.json").normalize().toFile(), new TypeReference<Map<String, ILicenseActivity>>(){});
				ELMFloatingDataConverter.setProcessedActivities(mapProcessedActivities);
				mapProcessedActivities.forEach((k, v) -> {st_logger.trace(k + "===" + v);});
			}
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
	}//End of method

	/**
	 * This method returns the serial numbers of data chunks for different data points
	 * e.g. userhosts, activities, peaks and denials.
	 *
	 * @param type The type of serial number requested e.g. ACTIVITY, USERHOST, etc ...
	 * @return The serial number for the activity
	 */
	public int getSerialNumber(String type) {
		switch(type) {
			case "USERHOST": return userDataFetchCounter;
			case "ACTIVITY": return activityFetchCounter;
			case "PEAKUSAGE": return peakFetchCounter;
			case "DENIAL": return denialFetchCounter;
			// Any other type returns -1. Matching is case-sensitive, and a null type throws. Each
			// counter holds the number of the next chunk to be written.
			default: return -1;
		}
	}//End of method
	
	/**
	 * Returns the status of whether agent is currently processing usage data.
	 */
	public boolean getConversionStatus() {
		return isConversionOngoing;
	}//End of method
	
	/**
	 * Returns the status of whether agent has launched its usage data processing
	 * cycle.
	 */
	public boolean getConversionStartStatus() {
		return st_HasConversionStarted;
	}//End of method

	/**
	 * Method responsible for setting the conversion to in-progress status.
	 */
	public void setConversionStatus(boolean status) {
		isConversionOngoing = status;
	}//End of method

	/**
	 * Method responsible for setting the conversion to start status.
	 */
	public void setConversionStartStatus(boolean status) {
		st_HasConversionStarted = status;
	}//End of method
	
	/*
	 * agentType - Type of agent we want to do data conversion for e.g. FlexNet, ELM floating, etc ...
	 * licenseFiles - If dealing with FlexNet server, the location of folder containing license files of forms *.lic, *.opt, etc ...
	 * logFileLocation -  The log file location along with folder data
	 */
	private String agentType = null;
	private String licenseFiles = null;
	private String logFileLocation = null;

	// Data collected during conversion, pending persistence
	private List<UserHost> listUserHosts = new ArrayList<>();
	private List<UsageActivity> listActivities = new ArrayList<>();
	private List<ConcurrentPeakUsage> listPeakUsages = new ArrayList<>();
	private List<DenialActivity> listDenials = new ArrayList<>();

	// Serial numbers of the persisted data chunks
	private int userDataFetchCounter = 0;
	private int activityFetchCounter = 0;
	private int peakFetchCounter = 0;
	private int denialFetchCounter = 0;

	/*
	 * Variables that control the flow of event processing.
	 * While this agent has been launched, there are no clients who would be
	 * able to fetch details about this agent. We use these two variables
	 * to control how agent responds to the client queries - whether we should
	 * signal client to wait or to bother the agent.
	 * 
	 * isConversionOngoing variable declares whether conversion is currently in-progress
	 * st_HasConversionStarted variable declares whether usage data conversion has been started
	 */
	private boolean isConversionOngoing = true;
	private static boolean st_HasConversionStarted = false;

	// Singleton object of DataConversionManager, created lazily by getInstance
	private static DataConversionManager st_Manager = null;

	// Default log4j2 logger
	private static final Logger st_logger = LogManager.getLogger(DataConversionManager.class);

}//End of class
