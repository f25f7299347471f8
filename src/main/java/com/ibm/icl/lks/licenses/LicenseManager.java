/*
 * Parses every configured license file and then starts usage data conversion. parseLicenses builds
 * one LicenseFileParser and feeds it each path in the list. The parser writes into shared static
 * state: a map of license definitions and the new-licenses flag held here. Data is written to disk
 * only when that flag is true and the map is not empty. Writing the data marks the definitions as
 * old, so a definition counts as new for only one write.
 */
package com.ibm.icl.lks.licenses;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.converter.core.DataConversionManager;
import com.ibm.icl.utilities.GenericUtilities;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManager implements Runnable
{
	public LicenseManager(String host, String port, String licenseFilesPath)
	{
		// The field is static, so every instance shares this value and the latest constructor call
		// wins.
		pathToLicenseFiles = licenseFilesPath;
		
		this.host = host;
		this.port = port;
	}	// public LicenseManager(String host, String port, String licenseFilesPath)

	public void run() 
	{
		// Parsing must finish before conversion starts, since conversion is triggered only after
		// the license JSON files are written.
		parseLicenses();
		st_logger.info("License data converted");
		DataConversionManager.getInstance().startUsageDataConversion();
		st_logger.info("Data Conversion Initiated");
	}	// public void run()

	public void parseLicenses()
	{
		try
		{
			LicenseFileParser parser = new LicenseFileParser(host, port);

			String[] paths = null;
			// The list uses the platform path separator, ':' on Unix and ';' elsewhere, so
			// "a.lic:b.lic" gives two files on Unix.
			if(SystemUtils.IS_OS_UNIX)
			{
				paths = pathToLicenseFiles.split(":");
			}
			else
			{
				paths = pathToLicenseFiles.split(";");
			}

			for(String path : paths)
			{
				parser.parse(path);
			}

			// Each parse call overwrites the flag: false when a file's trimmed contents match the
			// preserved copy, and true otherwise. The flag therefore reflects the last path in the
			// list.
			if ((areThereNewLicenses)
			  &&(0 < LicenseFileParser.getUniqueLicenses().size()))
			{
				persistLicenseData();
				areThereNewLicenses = true;
				st_logger.info("Successfully persisted license data");
			}
			else
			{
				st_logger.info("No new licenses found");
			}
		}
		catch (Exception ex)
		{
			st_logger.error(ex.getMessage(), ex);
		}
	}	//  public void parseLicenses()

	private void persistLicenseData()
	{
		try
		{	
			Map<String, License> mapUniqueLicenses = null;
			// Only entries still in use are written. The parse marks an entry in use again only if
			// the file still defines it, so entries for definitions a parsed file no longer
			// contains are left out.
			mapUniqueLicenses = LicenseFileParser.getUniqueLicenses().entrySet().stream()
					                              .filter(map -> map.getValue().getIsInUse())
					                              .collect(Collectors.toMap(map -> map.getKey(), map -> map.getValue()));
			st_logger.trace(mapUniqueLicenses);
			
			ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(GenericUtilities.st_AgentHomePath + 
					                                                                "/Data/Reporting/Conversion/LicensesForDisplay.json")
							                                                  .normalize().toFile(), new ArrayList<License>(mapUniqueLicenses.values()));
			
			ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(GenericUtilities.st_AgentHomePath + 
					                                                                "/Data/Reporting/Conversion/Licenses.json").normalize().toFile(),
					                                                            new ArrayList<License>(mapUniqueLicenses.values()));
			// This runs after both writes, so the written files still carry each entry's new flag.
			LicenseFileParser.markLicensesAsOld();
		}
		catch (Exception ex)
		{
			st_logger.error(ex.getMessage(), ex);
		}
	}	// private void persistLicenseData()

	public static boolean getLicenseStatus()
	{
		return areThereNewLicenses;
	}	// public static boolean getLicenseStatus()
	
	public static void setLicenseStatus(boolean areThereNewLicenses)
	{
		LicenseManager.areThereNewLicenses = areThereNewLicenses;
	}	// public static void setLicenseStatus(boolean areThereNewLicenses)
	
	/**
	 * Walks the stack from index 1, skipping frames of this class and frames whose class name
	 * starts with "java.lang.Thread". It remembers the first other class and returns the next
	 * different one. For example, frames A, A, B give B. If no second distinct class is found, it
	 * returns null.
	 */
	public static String getCallerClassName() 
	{ 
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		String callerClassName = null;
		int i=1;
		while (i < stElements.length)
		{
			StackTraceElement ste = stElements[i];
			if (!ste.getClassName().equals(LicenseManager.class.getName()) && ste.getClassName().indexOf("java.lang.Thread")!=0)
			{
				if (callerClassName==null)
				{
					callerClassName = ste.getClassName();
				}
				else if (!callerClassName.equals(ste.getClassName()))
				{
					return ste.getClassName();
				}
			}
			i++;
		}
 		return null; 
	}	// public static String getCallerClassName() 

	private String host = null;
	private String port = null;
	
	private static String pathToLicenseFiles = null;

	private static boolean areThereNewLicenses = false;
	
	private static final Logger st_logger = LogManager.getLogger(LicenseManager.class);
}	// public class LicenseManager
