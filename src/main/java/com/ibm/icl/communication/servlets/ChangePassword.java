/*
 * Handles a POST that changes the agent password. It reads a verified payload from the request,
 * URL-decodes it as UTF-8, and hands it to GenericUtilities.generatePassword with "Users" and
 * three file paths under the agent home's Data/Users folder. Whatever happens, the finally block
 * writes a small JSON status object. The try or catch block only chooses the status text, which is
 * sent afterwards.
 */
package com.ibm.icl.communication.servlets;

import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
* Classs to change the agent password
*/

@Controller
@RequestMapping("/user/ChangePassword")
public class ChangePassword extends HttpServlet
{
	/**
	 * For serialization
	 */
	private static final long serialVersionUID = -2225372715501893681L;

	/**
	 * doPost() method of the servlet
	 * 
	 * @param request
	 *            The HTTP servlet request
	 * @param response
	 *            The HTTP servlet response
	 * @throws IOException
	 *             Throws IO exception
	 */
	@RequestMapping(method = RequestMethod.POST)
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Default reply; it stays as Success only when generatePassword returns without throwing.
		String expectedResponse = "{\"Status\":\"Success\"}";
		
		try
		{
			String payload = GenericUtilities.getVerifiedPayload(request);
			// A null payload ends the request with status 500 and an "Empty payload" status. The
			// return still runs the finally block, which sends that text.
			if (null == payload)
			{
				st_logger.error("Empty payload");
				expectedResponse = "{\"Status\":\"Empty payload\"}";
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
			GenericUtilities.generatePassword("Users", URLDecoder.decode(payload,"UTF-8"), GenericUtilities.st_AgentHomePath + File.separator + "Data" + File.separator + "Users" + File.separator + "LKSAdmin_KeyStore.bin", GenericUtilities.st_AgentHomePath + File.separator + "Data" + File.separator + "Users" + File.separator + "LKSAdmin_IV.bin", GenericUtilities.st_AgentHomePath + File.separator + "Data" + File.separator + "Users" + File.separator + "LKSAdmin_Cipher.bin");
			st_logger.info("Password changed");
		}
		catch (Exception ex)
		{
			st_logger.error(ex.getMessage(), ex);
			// Any exception, including a decoding failure, gives status 500 and a Failed status
			// body.
			expectedResponse = "{\"Status\":\"Failed\"}";
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		finally
		{
			// Runs on every path, so exactly one JSON body is written and the stream is closed
			// here.
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			OutputStream objServletResponseStream = response.getOutputStream();
			objServletResponseStream.write(expectedResponse.getBytes(), 0, expectedResponse.getBytes().length);
			objServletResponseStream.close();
		}
	}
	

	
	/**
	 * logger
	 */
	private static final Logger st_logger = LogManager.getLogger(ChangePassword.class);
}
