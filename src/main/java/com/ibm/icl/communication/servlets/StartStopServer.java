package com.ibm.icl.communication.servlets;

import com.ibm.icl.lks.statistics.LMUTILHandler;
import com.ibm.icl.utilities.GenericUtilities;
import com.ibm.icl.utilities.GetResourcesFromBundles;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/communication/StartStopServer")
public class StartStopServer extends HttpServlet {

	//Statics
	private static final long				serialVersionUID			=	-2225372715501893681L;

	/**
	 * The doPost method of the servlet. This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @exception IOException if an error occurred
	 */
	@RequestMapping(method = RequestMethod.POST)
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		//Local variables
		String				expectedResponse		=	"Unknown";

		try {

			//Get the Operation type 
			String		operation		=	request.getParameter("Operation");
			String		lmstatOutput	=	null;

			//Start or stop
			if (operation.equals("Start")) {
				
				//Start the server
				LMUTILHandler		lmutilHandler		= new LMUTILHandler();
				lmstatOutput = lmutilHandler.startServer();
				//Report the response from the lmutil utility
				st_logger.trace(lmstatOutput);
				
				//Sleep till the server starts
				Thread.sleep(3 * 60 * 1000);	//Sleep for approximately 3 minutes
				
				//Get the current lmstat
				lmstatOutput = lmutilHandler.getLMSTATOutput();
				//Report the response from the lmutil utility
				st_logger.trace(lmstatOutput);

				//Check for null
				if (null == lmstatOutput) {
					expectedResponse = "{\"Status\":\"Unreachable\"}";
				} else if (lmstatOutput.contains("license server UP") && lmstatOutput.contains("ibmratl: UP")) {
					
					//Update the host:port
					st_logger.debug("Updating port number");
					//Get the port from the lmstat output
					lmutilHandler.setPortAtHost(lmstatOutput);
					//Comppose the response
					st_logger.info("Incoming Client Timezone :- " + request.getHeader("Agent_Client_Timezone"));
					expectedResponse = "{\"Status\":\"Running\",\"Time\":\"" + GetResourcesFromBundles.GetResource(request.getLocale(), "startedAt") + " " + GenericUtilities.getLocalizedDisplayForDateTime(null, request.getHeader("Agent_Client_Timezone"), request.getLocale()) + "\"";

					String tokenUsageSummary=lmutilHandler.constructTokenUsageSummary(lmstatOutput);
					//Construct the tokenUsageSummary and add it to the output string
					if(null!=tokenUsageSummary)
					{
						expectedResponse+=","+tokenUsageSummary;
					}
					String redundantTriadDetails=lmutilHandler.getRedundantTriadDetails(lmstatOutput);
					//Construct the redundantTriadDetails and add it to the output string
					if(null!=redundantTriadDetails)
					{
						String[] arr=redundantTriadDetails.split("===");
						expectedResponse+=", \"Triad\":{\"Primary\":\""+arr[0];
						expectedResponse+="\", \"Secondary\":\""+arr[1];
						expectedResponse+="\", \"Tertiary\":\""+arr[2];
						expectedResponse+="\", \"Index\":"+arr[3]+"}}";
					}
					else
					{
						expectedResponse+="}";
					}
				} else {
					expectedResponse = "{\"Status\":\"Failure\"}";
				}
			} else if (operation.equals("Stop")) {
				//Stop the server
				lmstatOutput = (new LMUTILHandler()).stopServer();
				//Report the response from the lmutil utility
				st_logger.trace(lmstatOutput);
				if (lmstatOutput.contains("FlexNet License Server shut down") || lmstatOutput.contains("successfully")) {
					expectedResponse = "{\"Status\":\"Success\"}";
				} else {
					expectedResponse = "{\"Status\":\"Failure\"}";
				}
			}
		
		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);
		} finally {
			//Set the response content type to JSON
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			//Get the output stream object from response
			OutputStream objServletResponseStream = response.getOutputStream();
			//Write the response
			objServletResponseStream.write(URLEncoder.encode(expectedResponse, "UTF-8").getBytes());
			//Close the client streams object
			objServletResponseStream.close();
			//Report the response
			st_logger.debug("Response :- " + expectedResponse);
		}
	}

	/**
	 * The logger instance.
	 */
	private static final Logger st_logger    = LogManager.getLogger(StartStopServer.class);
}
