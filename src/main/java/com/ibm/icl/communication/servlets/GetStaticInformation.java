/*
 * Answers a GET request with JSON holding the OS name, the current time formatted for the request
 * locale, and version details from LMUTILHandler.getLKSVersionInformation. The object is built by
 * string concatenation, so the version text is spliced in as is after a comma and has to be JSON
 * member text without braces. On any exception the body becomes {"Status":"Failed"} with status
 * 500, and either body is URL-encoded before it is written.
 */
package com.ibm.icl.communication.servlets;

import com.ibm.icl.lks.statistics.LMUTILHandler;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.ZonedDateTime;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/communication/GetStaticInformation")
public class GetStaticInformation extends HttpServlet {

	@RequestMapping(method = RequestMethod.GET)
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		String expectedResponse = null;
		String versionInfo;
		try {
			// get the system OS and current date
			expectedResponse = "{\"OS\":" + "\"" + SystemUtils.OS_NAME + "\"";
			expectedResponse = expectedResponse + ", \"Time\":\""
					+ GenericUtilities.getLocalizedDisplayForDateTime(ZonedDateTime.now(), null, request.getLocale())
					+ "\"";
			// get the license services version
			final LMUTILHandler lmutilHandler = new LMUTILHandler();
			versionInfo = lmutilHandler.getLKSVersionInformation();
			expectedResponse = expectedResponse + ", " + versionInfo + "}";
		} catch (final Exception e) {
			st_logger.error(e.getMessage(), e);
			expectedResponse = "{\"Status\":\"Failed\"}";
			// The status is set before the finally block writes any output, while the response can
			// still change it.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			final OutputStream objServletResponseStream = response.getOutputStream();
			// URLEncoder turns the JSON into form encoding, so {"Status":"Failed"} is sent as
			// %7B%22Status%22%3A%22Failed%22%7D and each space becomes +; the client must decode
			// it before parsing.
			objServletResponseStream.write(URLEncoder.encode(expectedResponse, "UTF-8").getBytes());
			objServletResponseStream.close();
		}
	}

	private static final long serialVersionUID = -2225372715501893681L;

	private static final Logger st_logger = LogManager.getLogger(GetStaticInformation.class);
}
