/*
 * Takes one snapshot of license usage per call to run. It fetches the lmstat text, parses it for
 * the current server host, logs the counts, and writes a file named after the current UTC minute.
 * Any exception is logged and swallowed, so run always returns normally.
 */
package com.ibm.icl.lks.statistics;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.converter.data.Server;

import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LMSTATDataCollector implements Runnable {

    @Override
	public void run() {
		try {
			// Both zone conversions keep the same instant, so the result is simply the current
			// time as UTC wall-clock fields.
			ZonedDateTime currentTime = ZonedDateTime.now().withZoneSameInstant(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("UTC"));
			String fileName = null;
			// The minutes are the last two characters, so a time of 14:00 gives a name ending
			// "14-00".
			fileName = currentTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH-mm"));
			st_logger.info("File :- "+fileName);
			
			LMUTILHandler lmutilHandler = new LMUTILHandler();
			String lmstatOutput = lmutilHandler.getLMSTATOutput();
			
			LMSTATParser lmstatParser = new LMSTATParser();
			lmstatParser.parseOutput(Server.getInstance().getHost(), lmstatOutput);
			st_logger.info("Details :- "+lmstatParser.getDetails().size());
			
			// The guard keeps get(0) from failing when no token feature was parsed.
			if ( 0 < lmstatParser.getTokenFeature().size() ) {
				st_logger.info("Tokens :- "+lmstatParser.getTokenFeature().get(0).getTokensInUse());
			}
			
			// On the full hour the parsed details are stored, otherwise the raw output
			if ( fileName.endsWith("-00") ) {
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(st_PathToLMSTATOutputDirectory + "/" + fileName + ".json").normalize().toFile(), lmstatParser.getDetails());				
			} else {
				// The raw text also goes through the ObjectMapper, so the .txt file holds it as
				// one quoted JSON string.
				ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(st_PathToLMSTATOutputDirectory + "/" + fileName + ".txt").normalize().toFile(), lmstatOutput);
			}
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * The directory is resolved once, when the class loads, from the ICLAGENT_HOME system
	 * property.
	 */
	private static final String st_PathToLMSTATOutputDirectory = System.getProperty("ICLAGENT_HOME") + "/Data/Reporting/LMSTAT"; 
	private static final Logger st_logger = LogManager.getLogger(LMSTATDataCollector.class);
}
