package com.ibm.icl.cleanup;

import com.ibm.icl.converter.core.DataConversionManager;
import com.ibm.icl.utilities.GenericUtilities;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class performs data pruning at scheduled intervals
 */
public class DataPruner implements Runnable
{
    /**
     * The run method for the thread 
     */
    @Override
    public void run()
    {

        // Each step catches its own I/O errors, so one failed prefix does not stop the others. An
        // exception from a getSerialNumber call lands here and skips the remaining steps.
        try
        {
        	deleteDataFiles("UserHost",DataConversionManager.getInstance().getSerialNumber("USERHOST"));
            deleteDataFiles("Activities",DataConversionManager.getInstance().getSerialNumber("ACTIVITY"));
            deleteDataFiles("PeakUsage",DataConversionManager.getInstance().getSerialNumber("PEAKUSAGE"));
            archiveLMSTATOutputFiles();
        }
        catch (Exception e)
        {
        	st_logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * This method deletes the specified data files
     * @param strPrefix The prefix for the files whose name is to be deleted
     * @param iSerialNo The serial number that is to be appended to the files
     */
    private void deleteDataFiles(String strPrefix, int iSerialNo)
    {
        // The glob applies to file names in the conversion directory. A file is deleted only if it
        // also ends with "_", the serial number and .json, e.g. serial 3 matches UserHost_3.json
        // but not UserHost_13.json.
        try(DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(Paths.get(pathToDataFiles).normalize(), strPrefix+"*"))
        {
        	for (Path newDirectoryStreamItem : newDirectoryStream)
            {
        		if(newDirectoryStreamItem.getFileName().toString().endsWith("_"+iSerialNo+".json"))
        		{
        			Files.deleteIfExists(newDirectoryStreamItem);
        		}
            }
        }
        catch (Exception e)
        {
        	st_logger.error(e.getMessage(), e);
        }
        
    }
   
    /**
     * Creates an archive for LMSTAT output files and deletes the ones archived
     */
    private void archiveLMSTATOutputFiles()
    {
        try
        {
        	String filePrefix = null;
        	ZonedDateTime now = ZonedDateTime.now(); //get time in default time zone.
        	now = now.withZoneSameInstant(ZoneId.systemDefault());
			//get time in UTC zone
        	now = now.withZoneSameInstant(ZoneId.of("UTC"));
			// The prefix is yesterday's date in UTC, day-month-year order. A run at any hour
			// therefore archives the previous UTC day's output files as one group.
			filePrefix = now.minusDays(1).format(
					DateTimeFormatter.ofPattern("dd-MM-yyyy"));

            List<String> listOfFilePaths = new ArrayList<>();

            try(DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(Paths.get(pathToLMSTATOutputFiles).normalize(), filePrefix+"*"))
            {
            	for (Path newDirectoryStreamItem : newDirectoryStream)
                {
            		if(newDirectoryStreamItem.getFileName().toString().endsWith(".txt"))
            			listOfFilePaths.add(newDirectoryStreamItem.normalize().toString());
                }
            }
            catch (Exception e)
            {
            	st_logger.error(e.getMessage(), e);
            	// A listing that fails partway is neither archived nor deleted
            	throw e;
            }
            // The archive directory is created on demand; createDirectories does nothing if it
            // already exists.
            Files.createDirectories(Paths.get(pathToLMSTATOutputArchives).normalize());
            GenericUtilities.zipFiles(listOfFilePaths, Paths.get(pathToLMSTATOutputArchives +"/"+filePrefix+".zip").normalize().toString());
            // Deletion runs only after zipFiles returns. If zipping throws, control goes to the
            // catch below and the text files stay in place.
            deleteLMSTATOutputFiles(filePrefix);
        }
        catch (Exception e)
        {
        	st_logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * This method deletes the specified LMSTAT output files
     */
    private void deleteLMSTATOutputFiles(String strPrefix)
    {
        

    	// This uses the same prefix and .txt filter as the listing in archiveLMSTATOutputFiles, so
    	// the files deleted are the ones that were just zipped.
    	try(DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(Paths.get(pathToLMSTATOutputFiles).normalize(), strPrefix+"*"))
        {
		        for (Path newDirectoryStreamItem : newDirectoryStream)
		        {
		        	if(newDirectoryStreamItem.getFileName().toString().endsWith(".txt"))
		        		Files.deleteIfExists(newDirectoryStreamItem);
		        }
        }
        catch (Exception e)
        {
        	st_logger.error(e.getMessage(), e);
        }
    }

    /**
     * Path to data files. Files in the same path are pruned.
     */
    private static final String pathToDataFiles = System.getProperty("ICLAGENT_HOME") + "/Data/Reporting/Conversion";
    /**
     * The path for LMSTAT output files
     */
    private static final String pathToLMSTATOutputFiles = System.getProperty("ICLAGENT_HOME")+"/Data/Reporting/LMSTAT";
    /**
     * The path for ZIP files that are archives of LMSTAT output files
     */
    private static final String pathToLMSTATOutputArchives = System.getProperty("ICLAGENT_HOME")+"/Data/Reporting/LMSTAT/Archives";
    /**
     * Logger
     */
	private static final Logger st_logger = LogManager.getLogger(DataPruner.class);
}
