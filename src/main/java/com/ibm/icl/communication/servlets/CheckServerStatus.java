/*
 * Answers a GET with the license server's status, worked out from the text returned by
 * LMUTILHandler.getLMSTATOutput. A null output gives Unreachable, output containing both "license
 * server UP" and "ibmratl: UP" gives Running, and any other output gives Not running. For Running,
 * the reply adds a localized start time from the agent configuration, the handler's token usage
 * summary and, when present, the redundant triad details. The JSON text is built as a string and
 * URL-encoded as a whole before it is written.
 */
package com.ibm.icl.communication.servlets;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.lks.statistics.LMUTILHandler;
import com.ibm.icl.utilities.GenericUtilities;
import com.ibm.icl.utilities.GetResourcesFromBundles;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Servlet implementation class CheckServerStatus
 */
@Controller
@RequestMapping("/communication/CheckServerStatus")
public class CheckServerStatus extends HttpServlet
{
	/**
	 * Default constructor
	 */
	public CheckServerStatus()
	{
		super();
	}

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = -2225372715501893681L;
	/**
	 * logger
	 */
	private static final Logger st_logger = LogManager.getLogger(CheckServerStatus.class);

	/**
	 * Handles GET requests for the server status
	 * 
	 * @param request
	 *            The HTTP servlet request
	 * @param response
	 *            The HTTP servlet response
	 * @throws IOException
	 *             Throws IO exception
	 */
	@RequestMapping(method = RequestMethod.GET)
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Sent as is when an exception is thrown before any status is chosen.
		String expectedResponse = "{\"Status\":\"Unknown\"}";

		try
		{
			LMUTILHandler lmutilHandler = new LMUTILHandler();
			String lmstatOutput = lmutilHandler.getLMSTATOutput();
			
			if (null == lmstatOutput)
				expectedResponse = "{\"Status\":\"Unreachable\"}";
			else if (lmstatOutput.contains("license server UP") && lmstatOutput.contains("ibmratl: UP"))
			{
				// SERVER_START_TIME is parsed with the pattern "yyyy-MM-dd HH:mm:ss" in the system
				// default zone. An empty value leaves the start time null, and the Time field is
				// then sent as an empty string.
				String storedTimeAsString = (String)ApplicationContextLoaderListener.getAgentConfiguration().getProperty("SERVER_START_TIME");
				ZonedDateTime lastKnownServerStartTime = null;
				if(!storedTimeAsString.isEmpty())
				{
				    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
				    formatter = formatter.withLocale(request.getLocale());
				    lastKnownServerStartTime = ZonedDateTime.parse(storedTimeAsString,formatter);
				    st_logger.info("Last Known Server Start Time :- "+lastKnownServerStartTime);
				}
				String lastKnownClientTimeZone = (String)ApplicationContextLoaderListener.getAgentConfiguration().getProperty("CLIENT_TIME_ZONE");

				// A time zone stored in the agent configuration wins. Only when it is null or
				// empty is the Agent_Client_Timezone request header used.
				if(!(null == lastKnownClientTimeZone || lastKnownClientTimeZone.isEmpty()))
				    st_logger.info("Last Known Client Timezone :- "+lastKnownClientTimeZone);
				else
				{
					lastKnownClientTimeZone = request.getHeader("Agent_Client_Timezone");
					st_logger.info("Incoming Client Timezone :- "+lastKnownClientTimeZone);
				}
				    
				// Opens the object without closing it, since the optional fields and the closing
				// brace are appended below.
				if(null == lastKnownServerStartTime)
				{
    				expectedResponse = "{\"Status\":\"Running\",\"Time\":";
					expectedResponse = expectedResponse + "\"\"";
				}
				else
					expectedResponse = "{\"Status\":\"Running\",\"Time\":\""+ GetResourcesFromBundles.GetResource(request.getLocale(),"startedAt")+" "+ GenericUtilities.getLocalizedDisplayForDateTime(lastKnownServerStartTime,lastKnownClientTimeZone,request.getLocale())+"\"";

				String tokenUsageSummary = lmutilHandler.constructTokenUsageSummary(lmstatOutput);
				if(null!=tokenUsageSummary)
					expectedResponse = expectedResponse + "," + tokenUsageSummary;
				
				String triadDetails = lmutilHandler.getRedundantTriadDetails(lmstatOutput);
				if(null!=triadDetails)
				{
					// The triad text must hold at least four parts separated by "===". For
					// example, "a===b===c===1" gives Primary a, Secondary b, Tertiary c and Index
					// 1. Index is written unquoted as a JSON number, and "}}" closes both the
					// Triad object and the reply.
					String[] triadList = triadDetails.split("===");
					expectedResponse = expectedResponse+", \"Triad\":{\"Primary\":\""+triadList[0];
					expectedResponse = expectedResponse+"\", \"Secondary\":\""+triadList[1]+"\"";
					expectedResponse = expectedResponse+", \"Tertiary\":\""+triadList[2]+"\"";
					expectedResponse = expectedResponse+", \"Index\":"+triadList[3]+"}}";
				}
				else
				{
					expectedResponse = expectedResponse + "}";
				}
			}
			else
			{
				expectedResponse = "{\"Status\":\"Not running\"}";
			}
		}
		catch (Exception e)
		{
			st_logger.error(e.getMessage(), e);
		}
		finally
		{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			OutputStream objServletResponseStream = response.getOutputStream();
			// The whole JSON reply is URL-encoded, so a client must URL-decode the body before
			// parsing it, even though the content type is application/json.
			objServletResponseStream.write(URLEncoder.encode(expectedResponse,"UTF-8").getBytes());
			objServletResponseStream.close();
			st_logger.debug("Response :- "+expectedResponse);
		}
	}
}
