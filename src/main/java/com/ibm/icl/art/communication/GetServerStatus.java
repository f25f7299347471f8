/*
 * Checks the agent configuration against a POST request, then reports server status and starts
 * data conversion. The verified payload holds three ";;;"-separated key=value fields: the request
 * type, the agent type and the hostname. An if/else-if chain sets an error word such as Mismatch,
 * LicenseFileMissing, LicensesMissing or LogFileMissing. Only if none is set does the request go
 * on: LKS agents get lmutil server details and, for "Add", license conversion; other agents get a
 * "==="-joined status line, and usage conversion starts. The finally block always writes the body,
 * which is empty if an exception occurs before a value is set.
 */
package com.ibm.icl.art.communication;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.converter.core.DataConversionManager;
import com.ibm.icl.converter.data.Server;
import com.ibm.icl.lks.statistics.LMUTILHandler;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This class represents the communication class for GUI to fetch the status of the server.
 * If server can reach license file, status of the same.
 */
@Controller
@RequestMapping(value = "/art/communication/GetServerStatus") 
public class GetServerStatus extends HttpServlet {

    private static final long serialVersionUID = -2225372715501893681L;

    /**
     * It handles the POST request and sends the status of the server as the response.
     */
    @RequestMapping(method = RequestMethod.POST)
    public void doPost(HttpServletRequest request, HttpServletResponse response)  throws IOException 
    {
        String expectedResponse = null;
        
        try {
            // Verify the request before serving
            String []payload =  GenericUtilities.getVerifiedPayload(request).split(";;;");
            // For "type=Add;;;agent=LKS;;;host=h1" this gives "Add", "LKS" and "h1". A payload
            // with fewer than three fields, or a field without "=", throws and yields an empty
            // body.
            String requestType = payload[0].split("=")[1];
            String agentType = payload[1].split("=")[1];
            String hostname = payload[2].split("=")[1];
            // An absent location splits as an empty path, and the LicenseFileMissing check below answers
            String licenseFilePath = ApplicationContextLoaderListener.getAgentConfiguration().getString("LICENSE_FILES_LOCATION", "");
            String []paths = null;
            
            st_logger.info(requestType);
            st_logger.info(agentType);
            st_logger.info(hostname);
            
            // The location can list several files, separated by colons on Unix and by semicolons
            // elsewhere. Only the first entry, paths[0], is checked below.
            if(SystemUtils.IS_OS_UNIX) {
                paths = licenseFilePath.split(":");
            }
            else {
                paths = licenseFilePath.split(";");
            }
            
            // The agent type sent by the client must equal the configured LOG_FILE_TYPE. When that
            // property is absent, the comparison with null also fails, so this branch answers
            // Mismatch.
            if(!agentType.equals(ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LOG_FILE_TYPE")))
            {
                expectedResponse = "Mismatch";
            }
            else if(agentType.equals("LKS") && null == ApplicationContextLoaderListener.getAgentConfiguration().
                    getProperty("LICENSE_FILES_LOCATION")) 
            {
                // Only checked for LKS agents whose configured type matched, because the chain
                // stops at the first branch that applies.
                expectedResponse = "LicenseFileMissing";
            }
            else if(agentType.equals("LKS") && Files.exists(GenericUtilities.validateFilePath(Paths.get(paths[0]).normalize())))
            {
                // Reached only when the first listed license file exists. If it does not exist,
                // the chain moves on to the agent type and log file checks.
                String licenseFileContent = new String(Files.readAllBytes(GenericUtilities.validateFilePath(Paths.get(paths[0]).normalize())), "UTF-8");
                
                // The content must contain both "server" and "vendor", compared
                // case-insensitively, to count as holding licenses.
                if(!licenseFileContent.toLowerCase().contains("SERVER".toLowerCase()) || 
                        !licenseFileContent.toLowerCase().contains("VENDOR".toLowerCase())) 
                {
                    expectedResponse = "LicensesMissing"; 
                    
                    // Removes the .recompute file under the conversion data folder. The response
                    // is set before the throw, so the finally block still sends "LicensesMissing".
                    Files.deleteIfExists(Paths.get(GenericUtilities.st_AgentHomePath + "/Data/Reporting/Conversion/.recompute").normalize());
                    st_logger.error("Licenses Missing. Import some first.");
                    throw new Exception(expectedResponse);
                }
            }
            else if(null == ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LOG_FILE_TYPE"))
            {
                expectedResponse = "AgentTypeMissing";
            }
            else if(null == ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LOG_FILE_PATH"))
            {
                expectedResponse = "LogFileMissing";
            }
            
            // Null here means every configuration check passed, so status is fetched and
            // conversion starts.
            if(null == expectedResponse)
            {
                if(requestType.equals("Refresh")) {
                    // A "Refresh" takes the agent type from the Server singleton instead of the
                    // value the client sent.
                    agentType = Server.getInstance().getType();
                }
                
                st_logger.info(agentType);
                
                if(agentType.equals("LKS")) {
                    expectedResponse = new LMUTILHandler().getServerDetails();
                    if(null == expectedResponse){ 
                        // When no server details come back, the reply becomes "Unreachable", but
                        // the server details are still written, and an "Add" still starts license
                        // conversion.
                        expectedResponse = "Unreachable";
                    }
                    DataConversionManager.getInstance().writeServerDetails(hostname);

                    if(requestType.equals("Add")) {
                        DataConversionManager.getInstance().convertLicenseData();
                        st_logger.info("Data Conversion Initiated");
                    }

                } else {
                    DataConversionManager.getInstance().writeServerDetails(hostname);
                    
                    // The reply begins with three empty "==="-separated fields. With a log path of
                    // C:\logs\a.log, it reads "=== === ===C:/logs/a.log===" followed by the
                    // conversion status.
                    expectedResponse = "=== === ===";
                    expectedResponse += Server.getInstance().getCurrentLogFilePath().replaceAll("\\\\", "/") + "===";
                    expectedResponse += DataConversionManager.getInstance().getConversionStatus();
                    
                    // Usage conversion starts only after the status line is built, so the reply
                    // carries the status from before this run.
                    DataConversionManager.getInstance().startUsageDataConversion();
                    st_logger.info("Data Conversion Initiated");
                    
                }
            }
        } catch (Exception e) {
            st_logger.error(e.getMessage(), e);
        } finally {
                 
                /* Write the response as plain text */
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                if(null == expectedResponse)
                    expectedResponse = "";
                OutputStream objServletResponseStream = response.getOutputStream();
                
                objServletResponseStream.write(expectedResponse.getBytes(), 0, expectedResponse.getBytes().length);
                objServletResponseStream.close();
        }
    }


    private static final Logger st_logger = LogManager.getLogger(GetServerStatus.class);
}
