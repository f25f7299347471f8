/*
 * Answers GET requests with the plain-text body Unknown. doGet first calls getLMSTATOutput on a
 * new LMUTILHandler; any exception from that call is only logged, and the same body is written
 * either way.
 */
package com.ibm.icl.communication.servlets;

import com.ibm.icl.lks.statistics.LMUTILHandler;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/communication/GetRedundantServerInformation")
public class GetRedundantServerInformation extends HttpServlet {
		
	@RequestMapping(method = RequestMethod.GET)
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		String expectedResponse = "Unknown";
		try {
			final LMUTILHandler lmutilHandler = new LMUTILHandler();
			lmutilHandler.getLMSTATOutput();
		} catch (final Exception e) {
			st_logger.error(e.getMessage(), e);
		}finally{
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			final OutputStream objServletResponseStream = response.getOutputStream();
			// getBytes() uses the platform default charset while UTF-8 is declared; for the ASCII
			// text Unknown both give the same 7 bytes.
			objServletResponseStream.write(expectedResponse.getBytes(), 0, expectedResponse.getBytes().length);
			objServletResponseStream.close();
		}
	}

	private static final long serialVersionUID = -2225372715501893681L;

	private static final Logger st_logger = LogManager.getLogger(GetRedundantServerInformation.class);
}
