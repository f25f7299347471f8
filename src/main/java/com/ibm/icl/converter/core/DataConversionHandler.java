/*
 * Runs a periodic loop that reads new lines from a license log file, converts them into usage
 * activities and saves a resume point, once per hour. The constructor loads state into static
 * fields, so a single set of state is shared by the running thread and by the static methods that
 * other code calls to restore saved data, switch log files or read results. Each pass chooses a
 * parser and converter by agent type, moves the line pointer and copies the pointer, file path and
 * cycle end time into the Server singleton before usage data is persisted.
 */
package com.ibm.icl.converter.core;

import com.ibm.icl.converter.activity.ILicenseActivity;
import com.ibm.icl.converter.data.Server;
import com.ibm.icl.converter.parser.ELMAULogFileParser;
import com.ibm.icl.converter.parser.ELMFloatingLogFileParser;
import com.ibm.icl.converter.parser.ILogFileParser;
import com.ibm.icl.converter.parser.LKSLogFileParser;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataConversionHandler implements Runnable
{
	private static final Logger st_logger = LogManager.getLogger (DataConversionHandler.class);

	/**
	 * All state is static, so building a second handler overwrites the first handler's settings.
	 */
	private static String 				agentType 					= null;	
	private static long 				lineNoForNextConversion 	= 0;
	private static String 				currentLogFilePath 			= null;
	private static ZonedDateTime 		lastConversionCycleEndTime 	= null;
	private static boolean 				hasLogFileSwitched 			= false;
	private static Map<String, String> 	mapELMOldAndNewProductNames = new HashMap<String, String>();


	/**
	 * Callers pass a saved pointer and cycle end time so that conversion resumes where a previous
	 * run stopped.
	 */
	public DataConversionHandler(String agentType, String baseLogFilePath, long lineNoForNextConversion, ZonedDateTime lastConversionCycleEndTime)
	{
		DataConversionHandler.agentType = agentType; st_logger.trace(agentType);
		DataConversionHandler.currentLogFilePath = baseLogFilePath; st_logger.trace(currentLogFilePath);
		DataConversionHandler.lineNoForNextConversion = lineNoForNextConversion; st_logger.trace(lineNoForNextConversion);
		DataConversionHandler.lastConversionCycleEndTime = lastConversionCycleEndTime; st_logger.trace(lastConversionCycleEndTime);

		// Put replaces existing keys, so building the handler again leaves the same entries.
		populateELMProductNameMap();
	}

	@Override
	public void run()
	{
		ILogFileParser parser = null;
		IDataConverter dataConverter = null;
		List<String> logLines = null;

		// Only the first pass waits until the next hour boundary rather than a full hour, which
		// aligns later passes to the clock.
		boolean isFirstRun = true;

		try
		{
			while (!Thread.currentThread().isInterrupted())
			{
				st_logger.info("Ran at :- " + ZonedDateTime.now());
				st_logger.info("Cycle End Time :- " + lastConversionCycleEndTime);

				parser = null;

				switch (agentType)
				{
					case "LKS":
						parser = new LKSLogFileParser();
						break;

					case "ELM_FLOATING":
						parser = new ELMFloatingLogFileParser();

						// These parsers are given 1 when the pointer is 0, while LKS keeps 0.
						if (0 == lineNoForNextConversion)
							lineNoForNextConversion = 1;

						break;

					case "ELM_AUTHORIZED":
						parser = new ELMAULogFileParser();

						if (0 == lineNoForNextConversion)
							lineNoForNextConversion = 1;

						break;
				}

				st_logger.trace(lineNoForNextConversion);

				// Only lines from the pointer onward are returned, and getLinesCount later reports
				// how many were read.
				logLines = parser.parse(agentType, currentLogFilePath, lineNoForNextConversion);
				
				dataConverter = null;

				if (0 < logLines.size())
				{
					switch (agentType)
					{
						case "LKS":
							dataConverter = new LKSDataConverter();
							break;
	
						case "ELM_FLOATING":
							dataConverter = new ELMFloatingDataConverter();
							break;
	
						case "ELM_AUTHORIZED":
							dataConverter = new ELMAUDataConverter();
							break;
					}

					// With no saved end time, the converter keeps its own default cycle start.
					if (null != lastConversionCycleEndTime)
						dataConverter.setTimeOfLastConversionCycle(lastConversionCycleEndTime);

					// Example: with pointer 1, a count of 50 lines and a result of 3, the pointer
					// becomes 51. A result of 0 leaves it unchanged, so the same lines are read
					// again on the next pass.
					int processingResult = dataConverter.processActivities(logLines);

					// -1 resets the line pointer; any other non-zero result advances it past the parsed lines.
					if (-1 == processingResult)
						lineNoForNextConversion = 0;

					else if (0 != processingResult)
						lineNoForNextConversion = (lineNoForNextConversion + parser.getLinesCount());

					Server.getInstance().setNextConversionLineNumber(lineNoForNextConversion);
					Server.getInstance().setCurrentLogFilePath(currentLogFilePath);
					// The converter's cycle time is saved here, not the static field, because
					// processing may have moved it on.
					Server.getInstance().setLastConversionCycleEndTime(dataConverter.getTimeOfLastConversionCycle());

					st_logger.info("Pointer :- " + lineNoForNextConversion);
				}

				else
				{
					/*
					 * No new log lines: for LKS, if the end of the current conversion cycle is not
					 * in the future w.r.t. current time, convert the pending historical conversion cycles.
					 */
					if (agentType.equals("LKS") 
							&& (null != lastConversionCycleEndTime))
					{
						// Example: with a last end of 10:00 the effective end is 11:00; at 10:40
						// the cycle is still open, while at 11:30 the pending cycles are
						// converted.
						ZonedDateTime effectiveCycleEndTime = lastConversionCycleEndTime.plusHours(1);
						st_logger.info("Effective end time :- " + effectiveCycleEndTime);

						if (0 < effectiveCycleEndTime.toInstant().compareTo(ZonedDateTime.now().toInstant()))
							st_logger.info("Middle of cycle");
						
						else
						{
							LKSDataConverter lksDataConverter = new LKSDataConverter();

							// The converter is given the hour before the saved end so that its
							// computed cycle times line up with that cycle.
							lksDataConverter.setTimeOfLastConversionCycle(lastConversionCycleEndTime.minusHours(1));
							lksDataConverter.computeEffectiveCycleTimes();
							// Both zone changes keep the same instant, so the converter receives
							// the current time expressed in UTC.
							lksDataConverter.handleHistoricalConversionCycles(ZonedDateTime.now()
									.withZoneSameInstant(ZoneId.systemDefault())
									.withZoneSameInstant(ZoneId.of("UTC")));
						}

						st_logger.info("Effective end time :- " + lastConversionCycleEndTime);
						Server.getInstance().setLastConversionCycleEndTime(lastConversionCycleEndTime);
					}
				}

				// Runs on every pass, whether or not any lines were converted.
				DataConversionManager.getInstance().persistUsageData();

				// The flag stays set until clearFileSwitchStatus is called; until then each pass
				// resets the pointer and loops again without sleeping.
				if (hasLogFileSwitched)
				{
					// Start reading the switched log file from the beginning.
					lineNoForNextConversion = 0;

					Server.getInstance().setNextConversionLineNumber(lineNoForNextConversion);
					Server.getInstance().setCurrentLogFilePath(currentLogFilePath);
					Server.getInstance().setLastConversionCycleEndTime(lastConversionCycleEndTime);

					st_logger.info("End Time :- " + lastConversionCycleEndTime);
				}

				else if ((null != lastConversionCycleEndTime) && !isFirstRun)
				{
					st_logger.info("Sleeping for next 1 hour");
					// 3600000 ms is one hour; this branch runs once an end time exists and the
					// first pass is over.
					Thread.sleep(3600000);
				}
				
				else
				{
					// Also used whenever no end time is known, and it clears the first-pass flag.
					Thread.sleep(GenericUtilities.computeMillisecondsToStartOfNextHour());
					isFirstRun = false;
				}
			}
		}

		catch (InterruptedException ex)
		{
		}

		catch (Exception ex)
		{
			// Any other failure stops the loop and marks conversion as failed.
			DataConversionManager.getInstance().setConversionStatus(false);
			st_logger.error(ex.getMessage(), ex);
		}

		finally
		{
			// Runs on every exit from the loop.
			DataConversionManager.getInstance().persistUsageData();
		}
	}

	public static void pointToSwitchedLogFile(String newLogFilePath)
	{
		boolean doesFileExist = Files.exists(Paths.get(newLogFilePath).normalize());
		
		if (!doesFileExist)
		{			
			// Example: with current /logs/a.log and a missing /other/b.log, the path becomes
			// /logs/b.log, the same name in the current file's directory.
			currentLogFilePath = Paths.get(currentLogFilePath).normalize().getParent().toString();
			currentLogFilePath = currentLogFilePath + File.separator + Paths.get(newLogFilePath).normalize().getFileName();
			
			doesFileExist = Files.exists(Paths.get(currentLogFilePath).normalize());

			if (!doesFileExist)
			{
				// The path is kept and the switch still recorded even when the file cannot be
				// found.
				st_logger.error("Logs switched to a file which does not exist.");
				st_logger.error(currentLogFilePath);
			}
		}

		else
			currentLogFilePath = newLogFilePath;

		st_logger.info("Log file switched :- " + currentLogFilePath);
		hasLogFileSwitched = true;
		DataConversionManager.getInstance().persistUsageData();
	}

	public static List<String> getListOfUserHosts()
	{
		// Both ELM types share the floating converter's static data; any other agent type returns
		// null.
		switch (agentType)
		{
			case "LKS":
				return LKSDataConverter.getListOfUserHosts();

			case "ELM_FLOATING":
			case "ELM_AUTHORIZED":
				return ELMFloatingDataConverter.getListOfUserHosts();
		}

		return null;
	}

	public static Map<String, ILicenseActivity> getProcessedActivities()
	{
		switch (agentType)
		{
			case "LKS":
				return LKSDataConverter.getProcessedActivities();

			case "ELM_FLOATING":
			case "ELM_AUTHORIZED":
				return ELMFloatingDataConverter.getProcessedActivities();
		}

		return null;
	}
	
	/**
	 * Denials are always taken from the LKS converter, whatever the agent type.
	 */
	public static Map<String, ILicenseActivity> getProcessedDenials()
	{
		return LKSDataConverter.getProcessedDenials();
	}

	public static Map<String, String> getELMProductNameMap()
	{
		return mapELMOldAndNewProductNames;
	}

	public static boolean hasLogFileSwitched()
	{
		return hasLogFileSwitched;
	}

	/**
	 * The agent type comes as a parameter because this can run before the constructor sets the
	 * static field.
	 */
	public static void setUserHostList(List<String> listOfUserHosts, String agentType)
	{
		switch (agentType)
		{
			case "LKS":
				// With no break, LKS falls through, so both converters receive the same list.
				LKSDataConverter.setUserHostList (listOfUserHosts);

			case "ELM_FLOATING":
			case "ELM_AUTHORIZED":
				ELMFloatingDataConverter.setUserHostList (listOfUserHosts);
				break;
		}
	}

	public static void setProcessedActivities(Map<String, ILicenseActivity> mapLastSavedProcessedActivities, String agentType)
	{
		switch (agentType)
		{
			case "LKS":
				// With no break, LKS falls through, so the ELM converter is also given this map.
				LKSDataConverter.setProcessedActivities (mapLastSavedProcessedActivities);

			case "ELM_FLOATING":
			case "ELM_AUTHORIZED":
				ELMFloatingDataConverter.setProcessedActivities (mapLastSavedProcessedActivities);
				break;
		}
	}
	
	public static void setProcessedDenials(Map<String, ILicenseActivity> mapLastSavedProcessedDenials)
	{
		LKSDataConverter.setProcessedDenials (mapLastSavedProcessedDenials);
	}
	
	/**
	 * Lets restored data set the end time that the loop reads on its next pass.
	 */
	public static void setLastConversionCycleEndTime(ZonedDateTime lastConversionCycleEndTime)
	{
		DataConversionHandler.lastConversionCycleEndTime = lastConversionCycleEndTime;
	}
	
	public static void clearFileSwitchStatus()
	{
		hasLogFileSwitched = false;
	}
	
	/**
	 * Maps older product names and current names to the current name; each current name maps to
	 * itself, so a lookup succeeds for either form.
	 */
	private static void populateELMProductNameMap()
	{
		// EWM
		mapELMOldAndNewProductNames.put("Change and Configuration Management", "IBM Engineering Workflow Management");
		mapELMOldAndNewProductNames.put("IBM Engineering Workflow Management", "IBM Engineering Workflow Management");
		
		// RSD
		mapELMOldAndNewProductNames.put("Design Management", "IBM Engineering Systems Design Rhapsody - Design Manager");
		mapELMOldAndNewProductNames.put("IBM Engineering Systems Design Rhapsody - Design Manager", "IBM Engineering Systems Design Rhapsody - Design Manager");
		
		// ELO - EI
		mapELMOldAndNewProductNames.put("Engineering Lifecycle Manager", "IBM Engineering Lifecycle Optimization - Engineering Insights");
		mapELMOldAndNewProductNames.put("IBM Engineering Lifecycle Optimization - Engineering Insights", "IBM Engineering Lifecycle Optimization - Engineering Insights");

		// ETM
		mapELMOldAndNewProductNames.put("Quality Management", "IBM Engineering Test Management");
		mapELMOldAndNewProductNames.put("IBM Engineering Test Management", "IBM Engineering Test Management");

		// ERM
		mapELMOldAndNewProductNames.put("Rational DOORS Next Generation", "IBM Engineering Requirements Management DOORS Next");
		mapELMOldAndNewProductNames.put("IBM Engineering Requirements Management DOORS Next", "IBM Engineering Requirements Management DOORS Next");
			
		// ELO - EI
		mapELMOldAndNewProductNames.put("Rational Engineering Lifecycle Manager", "IBM Engineering Lifecycle Optimization - Engineering Insights");
		
		// ETM
		mapELMOldAndNewProductNames.put("Rational Quality Manager", "IBM Engineering Test Management");
		mapELMOldAndNewProductNames.put("IBM Engineering Test Management", "IBM Engineering Test Management");
		
		// RSD
		mapELMOldAndNewProductNames.put("Rational Rhapsody Design Manager", "IBM Engineering Systems Design Rhapsody - Design Manager");
		mapELMOldAndNewProductNames.put("IBM Engineering Systems Design Rhapsody - Design Manager", "IBM Engineering Systems Design Rhapsody - Design Manager");

		// EWM
		mapELMOldAndNewProductNames.put("Rational Team Concert", "IBM Engineering Workflow Management");
		mapELMOldAndNewProductNames.put("IBM Engineering Workflow Management", "IBM Engineering Workflow Management");
		
		// ERM
		mapELMOldAndNewProductNames.put("Requirements Management", "IBM Engineering Requirements Management DOORS Next");
	}
}
