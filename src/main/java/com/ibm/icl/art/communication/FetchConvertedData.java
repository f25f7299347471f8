/*
 * Serves converted JSON files to the GUI on POST, chosen by the verified type string read from the
 * request. "SERVER" and "LICENSES" return their whole file. Any other type is read as a name and a
 * serial number joined by an underscore: the matching numbered file is returned, prefixed with the
 * next serial and "===", but only while the serial is below the one DataConversionManager holds
 * for that name. On an LKS server whose license status flag is set, such a request gets the
 * license file instead, and the flag is cleared.
 */
package com.ibm.icl.art.communication;

import com.ibm.icl.converter.core.DataConversionManager;
import com.ibm.icl.converter.data.Server;
import com.ibm.icl.lks.licenses.LicenseManager;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This class represents the communication class for GUI to fetch the data in the specified format.
 */
@Controller
@RequestMapping(value = "/art/communication/FetchConvertedData")
public class FetchConvertedData extends HttpServlet {

    private static final long serialVersionUID = 2785004718649478469L;

    /**
     * It handles the POST request and sends the following as the response.
     * <br/> The server static data.
     * <br/> Then the usage information.
     * <br/> If something goes wrong, it responds with Http code 500.
     */
    @RequestMapping(method = RequestMethod.POST)
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        // Stays empty when the requested serial is not below the current one, so the client then
        // receives an empty body rather than an error.
        String strResponse = "";
        try {
            // Verify the requested data type before serving
            String type = GenericUtilities.getVerifiedDataType(request);

            int serialNumber = 0;

            /* If Server status or Licenses information is requested,
             * serve the corresponding file */
            if(type.equals("SERVER") || type.equals("LICENSES"))
            {
                switch(type)
                {
                    case "SERVER" :
                        // The whole file is read into memory; a missing or unreadable file throws,
                        // and the catch block answers with status 500.
                        strResponse += new String
                                (Files.readAllBytes(Paths.get(GenericUtilities.st_PathToConvertedData + File.separator + "Server.json")),"UTF-8");
                        break;
                    case "LICENSES" : 
                        strResponse += new String
                                (Files.readAllBytes(Paths.get(GenericUtilities.st_PathToConvertedData + File.separator + "Licenses.json")),"UTF-8");
                        // Serving the licenses clears the flag, so the next numbered data request
                        // is not answered with the license file again.
                        LicenseManager.setLicenseStatus(false);
                        break;
                }
                
            } 
            else {
                // Only traces the two values tested by the condition below, without changing
                // anything.
                st_logger.trace(Server.getInstance().getType().equals("LKS"));
                st_logger.trace(LicenseManager.getLicenseStatus());
                /* If License status is set, the license data should be re-fetched */
                if(Server.getInstance().getType().equals("LKS") && LicenseManager.getLicenseStatus()) {
                    // The "LICENSES===" prefix marks the body as license data, in place of the
                    // next serial number that a normal data reply carries.
                    strResponse = "LICENSES===";
                    strResponse += new String
                            (Files.readAllBytes(Paths.get(GenericUtilities.st_PathToConvertedData + File.separator + "Licenses.json")),"UTF-8");   
                    LicenseManager.setLicenseStatus(false);
                    st_logger.trace(strResponse);
                }
                else {    
                    // For "DENIAL_3" this gives serial 3 and type "DENIAL". A type without an
                    // underscore throws an index error, and a non-numeric suffix throws
                    // NumberFormatException; both end in status 500.
                    serialNumber = Integer.valueOf(type.split("_")[1]);
                    type = type.split("_")[0];

                    /* Only serve data whose serial number is lesser than the current serial number */
                    if (serialNumber < DataConversionManager.getInstance().getSerialNumber(type)) {

                        /* Serve the next data */
                        strResponse = (serialNumber + 1) + "===";

                        // With serial 3 and a current serial of 5, the body is "4===" followed by
                        // Denials_3.json. The client can then ask again with serial 4 until it
                        // reaches the current serial. A name matching no case leaves only the
                        // "4===" prefix.
                        switch (type) {
                            case "USERHOST":
                                strResponse += new String
                                        (Files.readAllBytes(Paths.get(GenericUtilities.st_PathToConvertedData + File.separator + "UserHost_" + serialNumber + ".json")), "UTF-8");
                                break;
                            case "DENIAL":
                                strResponse += new String
                                        (Files.readAllBytes(Paths.get(GenericUtilities.st_PathToConvertedData + File.separator + "Denials_" + serialNumber + ".json")), "UTF-8");
                                break;
                            case "PEAKUSAGE":
                                strResponse += new String
                                        (Files.readAllBytes(Paths.get(GenericUtilities.st_PathToConvertedData + File.separator + "PeakUsage_" + serialNumber + ".json")), "UTF-8");
                                break;
                            case "ACTIVITY":
                                strResponse += new String
                                        (Files.readAllBytes(Paths.get(GenericUtilities.st_PathToConvertedData + File.separator + "Activities_" + serialNumber + ".json")), "UTF-8");

                                break;
                        }
                    }
                }
            }
            
            /* Write the response as plain text */
            response.reset();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            OutputStream objServletResponseStream = response.getOutputStream();

            // The text is sent as UTF-8 bytes, matching the encoding set on the response just
            // above.
            objServletResponseStream.write(strResponse.getBytes("UTF-8"), 0, strResponse.getBytes("UTF-8").length);
            objServletResponseStream.close();
            st_logger.trace(strResponse);
            st_logger.info("Data successfully sent");
        } catch (Exception e) {
            // Only the status is set here, so a failed request gets an empty 500 reply.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            st_logger.error(e.getMessage(), e);
        }
    }

    private static final Logger st_logger = LogManager.getLogger(FetchConvertedData.class);
}
