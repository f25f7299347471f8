package com.ibm.icl.converter.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.lks.statistics.Details;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This class has a method that determines if a particular activity in license usage is ongoing or not
 * by using the data in the LMSTAT output file
 * </p>
 *
 */
public class LMSTATComparator {

    /**
     * Reads the named JSON file from the LMSTAT folder under the ICLAGENT_HOME system property.
     * Returns true once the file exists, even if parsing then fails. The list is nulled before
     * parsing, so a failed read behaves like a missing file.
     */
    public static boolean loadListOfActivityDetails(String fileName) {
        boolean isLMSTATAvailable = false;
        try {
            st_logger.trace(pathToLMSTATOutputDirectory + fileName + ".json");
            if (Files.exists(Paths.get(pathToLMSTATOutputDirectory + fileName + ".json").normalize())) {
                st_logger.trace("Exists");
                isLMSTATAvailable = true;
                st_logger.trace(new String(Files.readAllBytes(
                        Paths.get(pathToLMSTATOutputDirectory + fileName + ".json"))));
                listOfActivityDetails = null;
                listOfActivityDetails = ApplicationContextLoaderListener.getObjectMapper().readValue(
                        Paths.get(pathToLMSTATOutputDirectory + fileName + ".json").normalize().toFile(),
                        new TypeReference<List<Details>>(){});
                listOfActivityDetails.forEach(x -> st_logger.trace(x.getProduct() + "===" + x.getUserName()
                        + "===" + x.getHostName() + "===" + x.getDisplay()));
            } else {
                // With no file, every later query reports the activity as ongoing.
                listOfActivityDetails = null;
            }
        } catch (Exception ex) {
            st_logger.error(ex.getMessage(), ex);
        }
        return isLMSTATAvailable;
    }

    /**
     * True when no LMSTAT data is loaded, so activities are kept open when the state is unknown.
     * False for an empty loaded list.
     */
    public static boolean isActivityOngoing(String feature, String username, String hostname, String display) {
        if (null == listOfActivityDetails) {
            // This means, No LMSTAT output has been grabbed & processed yet
            return true;
        }
        st_logger.trace(feature + "===" + username + "===" + hostname + "===" + display);
        Iterator<Details> listIterator = listOfActivityDetails.iterator();
        while (listIterator.hasNext()) {
            Details currentActivityDetails = listIterator.next();
            st_logger.trace(currentActivityDetails.getProduct() + "===" + currentActivityDetails.getUserName()
                + "===" + currentActivityDetails.getHostName() + "===" + currentActivityDetails.getDisplay()
                    + "===" + currentActivityDetails.getUsageStartTime());
            // The feature only needs to appear within the product text; user, host and display
            // must match exactly.
            if (currentActivityDetails.getProduct().contains(feature)
                && username.equals(currentActivityDetails.getUserName())
                && hostname.equals(currentActivityDetails.getHostName())
                && display.equals(currentActivityDetails.getDisplay())) {
                // Since all checks have passed, then this means the entry currently exists
                return true;
            }
        }
        // This means no match found for the given entries; No entry in the last LMSTAT output for this activity
        return false;
    }

    /** Static members for this utility class **/
    private static final String pathToLMSTATOutputDirectory = System.getProperty("ICLAGENT_HOME")
            + "/Data/Reporting/LMSTAT/";
    private static List<Details> listOfActivityDetails = null;

    /** Logger for this class that will utilize log4j **/
    private static final Logger st_logger = LogManager.getLogger(LMSTATComparator.class);
}
