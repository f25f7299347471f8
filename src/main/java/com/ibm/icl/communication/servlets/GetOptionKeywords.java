/*
 * Answers a GET with a JSON array of the keywords held in a fixed list, built by string
 * concatenation in list order.
 */
package com.ibm.icl.communication.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Servlet implementation class GetOptionKeywords
 */
@Controller
@RequestMapping("/communication/GetOptionKeywords")
public class GetOptionKeywords extends HttpServlet
{
	/**
	 * Default constructor
	 */
	public GetOptionKeywords()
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
	private static final Logger st_logger = LogManager.getLogger(GetOptionKeywords.class);
	/**
	 * ArrayList of supported keywords
	 */
	private static final ArrayList<String> listSupportedKeywords = new ArrayList<String>(
			Arrays.asList("EXCLUDE", "EXCLUDEALL", "GROUP", "GROUPCASEINSENSITIVE", "INCLUDE", "INCLUDEALL", "RESERVE", "TIMEOUT", "TIMEOUTALL"));

	/**
	 * doGet() method of the servlet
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
		String expectedResponse = null;
		try
		{
			expectedResponse = "[";
			// Each keyword is quoted and followed by a comma, so after the loop the text ends in a
			// trailing comma that is cut off below.
			for (String keyword : listSupportedKeywords)
				expectedResponse = expectedResponse + "\"" + keyword + "\"" + ",";

			// Drops that trailing comma, so the nine entries yield
			// ["EXCLUDE","EXCLUDEALL",...,"TIMEOUTALL"] in list order.
			expectedResponse = expectedResponse.substring(0, expectedResponse.length() - 1);
			expectedResponse = expectedResponse + "]";
		}
		catch (Exception e)
		{
			st_logger.error(e.getMessage(), e);
			// A failure while building gives an empty array rather than an error status.
			expectedResponse = "[]";
		}
		finally
		{
			// Runs whether or not building failed, so a body is always written and the stream
			// closed here.
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			st_logger.debug(expectedResponse);
			OutputStream objServletResponseStream = response.getOutputStream();
			objServletResponseStream.write(expectedResponse.getBytes(), 0, expectedResponse.getBytes().length);
			objServletResponseStream.close();
		}
	}
}
