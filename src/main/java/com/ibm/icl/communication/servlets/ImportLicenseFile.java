package com.ibm.icl.communication.servlets;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.lks.statistics.LMUTILHandler;
import com.ibm.icl.utilities.GenericUtilities;
import com.ibm.icl.utilities.GetResourcesFromBundles;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Accepts an uploaded license file with Operation "overwrite" or "add" and validates it. It then
 * writes the file to LICENSE_FILES_LOCATION and restarts the license server on a background
 * thread. The reply is plain text.
 */
@Controller
@RequestMapping("/communication/ImportLicenseFile")
public class ImportLicenseFile extends HttpServlet {

	/**
	 * The reply text lives in the expectedResponse field because isLicenseFileValid sets its
	 * failure messages there, so one upload is handled at a time.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public synchronized void doPost(@RequestParam("file") final MultipartFile file, final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		// reset the response left over from a previous request
		this.expectedResponse = "Operation failed";
		try {
			List<String> licenseHeaderLines = new ArrayList<>();
			final String operation = request.getParameter("Operation");
			st_logger.trace("Requested operation :- " + operation);
			// check if the operation type is valid
			if (!operation.equals("overwrite") && !operation.equals("add")) {
				this.expectedResponse = GetResourcesFromBundles.GetResource(request.getLocale(),
						"unsupportedOperationType");
				response.setStatus(601);
				st_logger.trace("Unsupported operation type");
				throw new Exception("Unsupported operation type");
			}
			final byte[] licenseFileContent = file.getBytes();
			// validate the uploaded file
			if (!this.isLicenseFileValid(request, licenseFileContent)) {
				response.setStatus(602);
				throw new Exception("Invalid file content");
			}

			// get the contents of header file
			try (Stream<String> stream = Files
					.lines(Paths.get(System.getProperty("ICLAGENT_HOME") + "/conf/LicenseFileHeader.txt").normalize())) {
				licenseHeaderLines = stream.collect(Collectors.toList());
			} catch (final Exception e) {
				st_logger.error(e.getMessage(), e);
				response.setStatus(603);
				this.expectedResponse = GetResourcesFromBundles.GetResource(request.getLocale(), "operationFailed");
				// no license file is written without its header
				throw e;
			}
			// proceed with the operation
			String fileContent = new String(GenericUtilities.validateFileContent(licenseFileContent));
			// remove \r chars from the string as this is
			// "\r\n" in case of both windows and unix
			// it has to be removed for unix system to
			// prevent ending up having "\r\r\n" sequence.
			if (SystemUtils.IS_OS_UNIX)
				fileContent = fileContent.replaceAll("\r", "");
			st_logger.trace(fileContent);
			// The target file must already exist: TRUNCATE_EXISTING without CREATE fails on a
			// missing file. The header is written first so that it starts the file, and
			// Files.write ends each header line with the platform separator. The body is appended
			// after it.
			if (operation.equals("overwrite")) {
				// add the updated contents to the file at license files
				// location
				Files.write(GenericUtilities.validateFilePath(Paths
						.get((String) ApplicationContextLoaderListener.getAgentConfiguration()
								.getProperty("LICENSE_FILES_LOCATION")).normalize()),
						licenseHeaderLines, StandardOpenOption.TRUNCATE_EXISTING);
				Files.write(GenericUtilities.validateFilePath(Paths
						.get((String) ApplicationContextLoaderListener.getAgentConfiguration()
								.getProperty("LICENSE_FILES_LOCATION")).normalize()),
						fileContent.getBytes("UTF-8"), StandardOpenOption.APPEND);
			} else if (operation.equals("add"))
				this.addMoreLicenses((String) ApplicationContextLoaderListener.getAgentConfiguration()
						.getProperty("LICENSE_FILES_LOCATION"), fileContent);

			// restart server in a separate thread
			new Thread(new RestartServer()).start();
			this.expectedResponse = "Success";
			st_logger.info("File imported successfully");
		} catch (final Exception e) {
			st_logger.error(e.getMessage(), e);
			// 601, 602 and 603 set above stay
			if (HttpServletResponse.SC_OK == response.getStatus())
				response.setStatus(600);
		} finally {
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			st_logger.debug(this.expectedResponse);
			final OutputStream objServletResponseStream = response.getOutputStream();
			objServletResponseStream.write(this.expectedResponse.getBytes(), 0, this.expectedResponse.getBytes().length);
			objServletResponseStream.close();
		}
	}

	/**
	 * Any detected MIME type rejects the file, whether it is an image or not. Only content with no
	 * detectable type is treated as text. That text must contain SERVER and ibmratl, and at least
	 * one of INCREMENT or FEATURE.
	 */
	private boolean isLicenseFileValid(final HttpServletRequest request, final byte[] licenseFileContent)
			throws Exception {
		final String mimeType = GenericUtilities.getMimeType(licenseFileContent);
		st_logger.trace(mimeType);
		if ((null != mimeType) && !mimeType.equals("null")) {
			if (mimeType.startsWith("image")) {
				this.expectedResponse = GetResourcesFromBundles.GetResource(request.getLocale(), "fileContainsImage");
				st_logger.error(this.expectedResponse);
				return false;
			} else {
				this.expectedResponse = GetResourcesFromBundles.GetResource(request.getLocale(), "unknownTextContent");
				st_logger.error(this.expectedResponse);
				return false;
			}
		} else {
			// the file is a text file
			// now check for the file contents are valid
			st_logger.info("The file contains text.");
			final String fileContent = new String(licenseFileContent);
			if (!fileContent.contains("SERVER") || !fileContent.contains("ibmratl")) {
				this.expectedResponse = GetResourcesFromBundles.GetResource(request.getLocale(),
						"invalidLicenseFileContent");
				st_logger.error(this.expectedResponse);
				return false;
			} else if (!fileContent.contains("INCREMENT") && !fileContent.contains("FEATURE")) {
				this.expectedResponse = GetResourcesFromBundles.GetResource(request.getLocale(),
						"invalidLicenseFileContent");
				st_logger.error(this.expectedResponse);
				return false;
			} else {
				st_logger.info("The file appears to be a valid license file.");
				return true;
			}
		}
	}

	/**
	 * Lines starting with #, SERVER or VENDOR are skipped, and each kept line is preceded by the
	 * platform line separator. Example: "SERVER h\nINCREMENT a\n" appends the separator followed
	 * by "INCREMENT a". The file is left without a trailing separator, and empty lines in the
	 * upload are appended as blank lines.
	 */
	private void addMoreLicenses(final String pathToLicenseFile, final String fileContent) throws Exception {
		/*
		 * "\\r?\\n" - regular expression to match the windows ( with
		 * '\r','\n') and unix ( with '\n') newline into single delimiter which
		 * will split the file based on the new lines and store them into an
		 * array for further processing
		 */
		final String[] lines = fileContent.split("\\r?\\n");
		for (final String line : lines)
			/*
			 * ignore the lines under header section and append only the license
			 * info to the file
			 */
			if (!line.startsWith("#") && !line.startsWith("SERVER") && !line.startsWith("VENDOR")) {
				Files.write(Paths.get(pathToLicenseFile).normalize(),
						System.lineSeparator().getBytes("UTF-8"), StandardOpenOption.APPEND);
				Files.write(GenericUtilities.validateFilePath(Paths.get(pathToLicenseFile).normalize()),
						line.getBytes("UTF-8"), StandardOpenOption.APPEND);
			}
	}

	/*
	 * This function will be executed in a separate thread to stop and check if
	 * the server is up and running , once LKS is up it will get the LMSTAT
	 * output and update the LKS host and port number at agent configurations
	 */
	private class RestartServer implements Runnable {
		@Override
		public void run() {
			try {
				final LMUTILHandler lmutilHandler = new LMUTILHandler();
				st_logger.info("Stopping LKS");
				lmutilHandler.stopServer();
				st_logger.info("LKS stopped");
				// The server is stopped, then there is a wait of 180 s on Unix or 60 s elsewhere
				// before it is started again.
				if (SystemUtils.IS_OS_UNIX)
					Thread.sleep(180000);
				else
					Thread.sleep(60000);
				// start the server again
				st_logger.info("Starting LKS");
				lmutilHandler.startServer();
				st_logger.info("LKS started");
				// wait for 1min for server to start
				Thread.sleep(60000);
				// retrieve output from LMSTAT and update the host details
				lmutilHandler.setPortAtHost(lmutilHandler.getLMSTATOutput());
				final ZonedDateTime local = ZonedDateTime.now();
				ApplicationContextLoaderListener.getAgentConfiguration().setProperty("SERVER_START_TIME",
						local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
			} catch (final Exception ex) {
				// Restart failures are only logged; the client has already received its reply.
				st_logger.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Kept as the fallback reply; doPost also resets it to this value at the start of each
	 * request.
	 */
	private String expectedResponse = "Operation failed";

	private static final long serialVersionUID = -2225372715501893681L;

	private static final Logger st_logger = LogManager.getLogger(ImportLicenseFile.class);
}
