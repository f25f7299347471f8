/*
 * Answers a GET with the license list shown to the user. It builds a LicenseManager from the
 * Server host and port and the LICENSE_FILES_LOCATION setting, parses the licenses, then reads
 * LicensesForDisplay.json from the converted-data folder. When LicenseFileParser holds unique
 * licenses, numbers and expiry dates in the records are localized for the request locale. If no
 * host is set, the converted files and the parser state are then cleared. The reply is that JSON
 * text followed by "LOCALE :- " and a validated language code, so it is not pure JSON.
 */
package com.ibm.icl.communication.servlets;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.converter.data.Server;
import com.ibm.icl.lks.licenses.License;
import com.ibm.icl.lks.licenses.LicenseFileParser;
import com.ibm.icl.lks.licenses.LicenseManager;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Servlet implementation class GetLicenseDetails
 */
@Controller
@RequestMapping("/communication/GetLicenseDetails")
public class GetLicenseDetails extends HttpServlet
{
	/**
	 * Default constructor
	 */
	public GetLicenseDetails()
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
	private static final Logger st_logger = LogManager.getLogger(GetLicenseDetails.class);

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
			LicenseManager licenseManager = null;
			licenseManager = new LicenseManager(Server.getInstance().getHost(),
					Server.getInstance().getPort(),
					ApplicationContextLoaderListener
							.getAgentConfiguration().getString(
									"LICENSE_FILES_LOCATION"));
			licenseManager.parseLicenses();

				// A missing file leaves the reply null, which the check below treats like an empty
				// file.
				if(Files.exists(Paths.get(GenericUtilities.st_PathToConvertedData
						+ File.separator + "LicensesForDisplay.json")))
			{
				expectedResponse = new String(
						Files.readAllBytes(Paths.get(GenericUtilities.st_PathToConvertedData
						+ File.separator + "LicensesForDisplay.json").normalize()),
						"UTF-8");
			}

			// With no display data the reply is an empty array plus the locale suffix, for example
			// "[]LOCALE :- en" when validateLanguageCode returns "en". The return still lets the
			// finally block send it.
			if (null == expectedResponse || expectedResponse.isEmpty())
			{
				st_logger.info("Licenses not parsed");
				expectedResponse = "[]";
				expectedResponse = expectedResponse
						+ "LOCALE :- "
						+ GenericUtilities.validateLanguageCode(request
								.getLocale().getLanguage());
				return;
			}

			 {
				Map<String, License> mapUniqueLicenses = LicenseFileParser.getUniqueLicenses();
				st_logger.trace(mapUniqueLicenses.size());
				// With an empty map, the file text read above is sent without localization.
				if(0<mapUniqueLicenses.size())
				{
					// The file is read again here, and this copy is the one passed to
					// localizeContents.
					expectedResponse = new String(Files.readAllBytes(Paths.get(
						GenericUtilities.st_PathToConvertedData + File.separator
								+ "LicensesForDisplay.json").normalize()), "UTF-8");
					expectedResponse = localizeContents(request.getLocale(), expectedResponse);
					// With no host set, both converted files are deleted and the parser's license
					// maps are reset. This happens after the localized text is already held, so
					// this reply still carries the licenses, but a later request finds no display
					// file.
					if (null == Server.getInstance().getHost())
					{
						Files.deleteIfExists(Paths.get(
								GenericUtilities.st_PathToConvertedData + File.separator
										+ "LicensesForDisplay.json").normalize());
						Files.deleteIfExists(Paths.get(
								GenericUtilities.st_PathToConvertedData + File.separator
										+ "Licenses.json").normalize());
						LicenseFileParser.resetUniqueLicenses();
						LicenseFileParser.clearLicenseFileMapping();
						LicenseManager.setLicenseStatus(true);
						st_logger.info("Reporting not started");
					}
				}
			}
			expectedResponse = expectedResponse
					+ "LOCALE :- "
					+ GenericUtilities.validateLanguageCode(request.getLocale()
							.getLanguage());

		}
		catch (Exception e)
		{
			// When reply text already exists, for example when the display file was read but
			// localizing threw, that text is sent without the locale suffix and with the default
			// status.
			st_logger.error(e.getMessage(), e);
			// A failure before any reply text is set answers as one
			if (null == expectedResponse)
			{
				expectedResponse = "{\"Status\":\"Failed\"}";
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		finally
		{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			st_logger.trace(expectedResponse);
			OutputStream objServletResponseStream = response.getOutputStream();
			objServletResponseStream.write(expectedResponse.getBytes("UTF-8"), 0, expectedResponse.getBytes("UTF-8").length);
			objServletResponseStream.close();
		}
	}

	/**
	 * Rewrites each record of the JSON array in place. Version, Quantity and TokenCost are parsed
	 * as doubles and replaced by GenericUtilities' localized number text. DateOfExpiry is replaced
	 * by a localized date unless it reads "permanent" in any letter case. A value that is not a
	 * number, or a date not in the expected pattern, throws to the caller.
	 */
	private String localizeContents(Locale clientLocale, String jsonSource) throws Exception
	{
		JSONArray jsonLicenseDetails = new JSONArray(jsonSource);
		int noOfLicenses = jsonLicenseDetails.length();
		for (int loopCounter = 0; loopCounter < noOfLicenses; loopCounter++)
		{
			JSONObject currentRecord = (JSONObject) jsonLicenseDetails
					.get(loopCounter);

			currentRecord.put("Version", GenericUtilities.getLocalizedDisplayForNumbers(
					clientLocale, Double.valueOf(currentRecord.getString("Version"))));
			currentRecord.put("Quantity", GenericUtilities.getLocalizedDisplayForNumbers(
					clientLocale, Double.valueOf(currentRecord.getString("Quantity"))));
			currentRecord.put("TokenCost", GenericUtilities.getLocalizedDisplayForNumbers(
					clientLocale, Double.valueOf(currentRecord.getString("TokenCost"))));

			// For language codes containing "ar", "he" or "iw", the localized numbers are also
			// URL-encoded as UTF-8, so the client has to decode them.
			if (clientLocale.getLanguage().contains("ar") || clientLocale.getLanguage().contains("he") || clientLocale.getLanguage().contains("iw"))
			{
				currentRecord.put("Version", URLEncoder.encode(currentRecord.getString("Version"), "UTF-8"));
				currentRecord.put("Quantity", URLEncoder.encode(currentRecord.getString("Quantity"), "UTF-8"));
				currentRecord.put("TokenCost", URLEncoder.encode(currentRecord.getString("TokenCost"), "UTF-8"));
			}
			
			String expiryDateAsString = currentRecord.getString("DateOfExpiry");
			if (!expiryDateAsString.equalsIgnoreCase("permanent"))
			{
				// Expiry text uses the pattern "yyyy-MM-dd-HH-mm-ss". It is read as a local time
				// in the system default zone and passed on as epoch milliseconds.
				LocalDateTime expiryDate = LocalDateTime.parse(expiryDateAsString,
						DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").withLocale(clientLocale));
				currentRecord.put(
						"DateOfExpiry",
						GenericUtilities.getLocalizedDisplayForDate(ZonedDateTime
								.of(expiryDate, ZoneId.systemDefault()).toInstant().toEpochMilli(),
								clientLocale.getLanguage(), clientLocale));
			}

		}
		return jsonLicenseDetails.toString();
	}
}
