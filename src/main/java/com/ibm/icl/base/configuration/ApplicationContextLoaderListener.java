/*
 * Runs the agent's start-up and shutdown work around the web application context and holds static
 * objects other code shares: the agent configuration, a UTF-8 writer for DefunctActivities.json, a
 * JSON ObjectMapper and a 12-thread scheduled executor. On start it logs the release string and
 * time-zone offsets, loads AgentConfiguration.properties, has DataConversionManager populate
 * server details and opens the writer. On shutdown it saves conversion state if a conversion had
 * started, closes the writer and stops the executor.
 */
package com.ibm.icl.base.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.ibm.icl.converter.core.DataConversionManager;
import com.ibm.icl.lks.licenses.LicenseFileParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.ServletContextEvent;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

@Configuration
public class ApplicationContextLoaderListener extends ContextLoaderListener
{
	public ApplicationContextLoaderListener(WebApplicationContext context)
	{
		// The parent's no-argument constructor is used, so the context passed in is not given to
		// the parent.
		super();
	}
	
	public void contextInitialized(ServletContextEvent contextEvent)
	{
		st_logger.info(st_Release_Version_Number);
		// Logs the default zone's current UTC offset as a ZoneOffset, then the same offset in
		// milliseconds, e.g. +05:30 and 19800000.
		st_logger.info(ZoneOffset.systemDefault().getRules().getOffset(Instant.now()));
		st_logger.info(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		
		// Any exception here is only logged and skips the remaining steps. For example, a failure
		// in populateServerDetails leaves the writer null and the ObjectMapper unconfigured.
		try
		{
			loadProperties();

			DataConversionManager.getInstance().populateServerDetails();
			
			String lmstatOutputFilePath = null;
			
			lmstatOutputFilePath = System.getProperty("ICLAGENT_HOME") + "/Data/Reporting/Conversion/DefunctActivities.json";
	 		
	 		try
	 		{
	 			// createFile only makes sure the file exists; it throws if the
	 			// Data/Reporting/Conversion folder is missing, and the outer catch logs that.
	 			Files.createFile(Paths.get(lmstatOutputFilePath).normalize());

	 		}
	 		catch(FileAlreadyExistsException e)
	 		{
	 			// An existing file is reused
	 		}
			
	 		// FileOutputStream is opened without append, so a reused file is truncated and the
	 		// report starts empty on every start.
	 		lmstatOutputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(lmstatOutputFilePath), "UTF-8"));
	 		
	 		// These settings give every caller of getObjectMapper pretty-printed output, java.time
	 		// support and ISO-8601 text dates instead of numeric timestamps.
	 		objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
	 		objectMapper.registerModule(new JavaTimeModule());
	 		objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		}
		catch(Exception ex)
		{
			st_logger.error(ex.getMessage(), ex);
		}
	}
	
	public void contextDestroyed(ServletContextEvent contextEvent)
	{
		try
		{
			// The three saving calls run in this order only when a conversion had started. An
			// exception in any of them skips the writer close and the executor shutdown below.
			if(DataConversionManager.getInstance().getConversionStartStatus())
			{
				DataConversionManager.getInstance().writeServerDetails(null);
				DataConversionManager.getInstance().preserveDataStructures();
				LicenseFileParser.preserveLicenseFileContentsMap();
			}
			
			if(null != lmstatOutputWriter)
			{
			
			lmstatOutputWriter.flush();
			lmstatOutputWriter.close();
			}
			// shutdownNow interrupts running tasks and drops queued ones instead of waiting for
			// them.
			scheduleExecutor.shutdownNow();
		}
		catch(Exception ex)
		{
			st_logger.error(ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * The pool is created when the class loads, so it exists before contextInitialized runs and
	 * can't accept tasks after contextDestroyed.
	 */
	public static ScheduledExecutorService getExecutorService()
	{
		return scheduleExecutor;
	}
	
	
	private static void loadProperties()
	{
		try
		{
			Parameters params = new Parameters();
			
			String filePath = System.getProperty("ICLAGENT_HOME") + File.separator + "conf" + File.separator + "AgentConfiguration.properties"; 
			
			FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
																	.configure(params.properties().setFile(Paths.get(filePath).normalize().toFile()).setEncoding("UTF-8"));
			
			// With auto-save on, each change made through the returned configuration is written
			// back to AgentConfiguration.properties.
			builder.setAutoSave(true);
			
			// If building fails this field stays null, and getAgentConfiguration returns null to
			// every caller.
			agentConfiguration = builder.getConfiguration();
		}
		catch(Exception ex)
		{
			st_logger.error(ex.getMessage());
			st_logger.error(ex.getStackTrace());
		}
	}
	
	public static org.apache.commons.configuration2.Configuration getAgentConfiguration()
	{
		return agentConfiguration;
	}
	
	
	/**
	 * Setting a writer does not close the previous one; contextDestroyed closes only the writer
	 * held at that moment.
	 */
	public static void setLMSTATOutputWriter(BufferedWriter writer)
	{
		lmstatOutputWriter = writer;
	}
	
	
	public static BufferedWriter getLMSTATOutputWriter()
	{
		return lmstatOutputWriter;
	}
	
	public static BufferedWriter getConvertedDataWriter()
	{
		return convertedDataWriter;
	}
	
	public static ObjectMapper getObjectMapper()
	{
		return objectMapper;
	}
	
	private static org.apache.commons.configuration2.Configuration agentConfiguration	= null;
	private static BufferedWriter lmstatOutputWriter	= null;
	private static BufferedWriter convertedDataWriter	= null;
	private static ObjectMapper objectMapper			= new ObjectMapper();
	
	private static ScheduledExecutorService scheduleExecutor = Executors.newScheduledThreadPool(12);
	
	private static final String st_Release_Version_Number = "Release :- 9.0.0; Build :- RCL900OfferingiFix-T20230101_2047";
	
	private static final Logger st_logger = LogManager.getLogger(ApplicationContextLoaderListener.class);
}
