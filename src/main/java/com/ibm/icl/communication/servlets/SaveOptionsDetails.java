/*
 * Receives a JSON description of license server options over POST, rebuilds the options file from
 * it and answers with a small JSON status. doPost finds the target path from the agent
 * configuration and makes sure the file exists. It then has parseAndPersistOptionsDetails write a
 * complete replacement into a sibling ".new" file, and only after that moves it over the original.
 * The writer turns the payload into an Options object and appends a fixed banner, then one section
 * per option kind in a fixed order, each under its own comment heading. Any exception in this
 * chain becomes a Failed status rather than an error page.
 */
package com.ibm.icl.communication.servlets;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.lks.options.Exclude;
import com.ibm.icl.lks.options.ExcludeAll;
import com.ibm.icl.lks.options.Group;
import com.ibm.icl.lks.options.Include;
import com.ibm.icl.lks.options.IncludeAll;
import com.ibm.icl.lks.options.Options;
import com.ibm.icl.lks.options.Reserve;
import com.ibm.icl.lks.options.Timeout;
import com.ibm.icl.lks.options.TimeoutAll;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Spring routes POST requests on this path to doPost; the class also extends HttpServlet, which is
 * Serializable, hence the serialVersionUID constant.
 */
@Controller
@RequestMapping("/communication/SaveOptionsDetails")
public class SaveOptionsDetails extends HttpServlet {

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
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		//Local variables
		String				expectedResponse		=	"Failed";
		
		// Everything that can fail sits inside this try, so the finally block always writes
		// exactly one status body, Succeeded or Failed, and closes the stream.
		try {
			
			//Get the details
			String				optionsDetails			=	GenericUtilities.getVerifiedPayload(request);
			// The options file sits directly under the installation directory read from the agent
			// configuration; if that property is absent, string concatenation produces a path
			// starting with "null/".
			String				optionsFileLocation		=	(String) ApplicationContextLoaderListener.getAgentConfiguration()
																		 .getProperty("SERVER_INSTALLATION_LOCATION") + "/ibmratl.opt";
			
			//Does the options file exists ... If not create it
			if (!Files.exists(Paths.get(optionsFileLocation).normalize())) {
				//Create the file
				Files.createFile(Paths.get(optionsFileLocation).normalize());
				//Report
				st_logger.info("Created :- " + optionsFileLocation);
			}
			
			//Parse and save the details in a new file, which replaces the Options file only once all are saved
			parseAndPersistOptionsDetails(optionsFileLocation + ".new", optionsDetails);
			// The replacement happens only after the writer returns, so the existing options file
			// stays unchanged whenever parsing or writing throws; a partly written ".new" file
			// then stays on disk until the next save truncates it.
			Files.move(Paths.get(optionsFileLocation + ".new").normalize(), Paths.get(optionsFileLocation).normalize(), REPLACE_EXISTING);
			
			//Set the response string
			expectedResponse = "{\"Status\": \"Succeeded\"}";
			
			//Report
			st_logger.info("Options successfully preserved");
			
		} catch (Exception e) {
			// Reached on malformed JSON, on I/O errors, and when any option list arrives empty,
			// because the writer reads element 0 of every list.
			st_logger.error(e.getMessage(), e);
			//Set the response string
			expectedResponse = "{\"Status\": \"Failed\"}";
		} finally {
			//Set the response content type to JSON
			response.setContentType("application/json");
			// Headers are set in finally, before the body is written, so Failed replies carry the
			// same JSON content type and charset as successful ones.
			response.setCharacterEncoding("UTF-8");
			//Get the output stream object from response
			OutputStream objServletResponseStream = response.getOutputStream();
			//Write the response
			objServletResponseStream.write(expectedResponse.getBytes(), 0, expectedResponse.getBytes().length);
			//Close the client streams object
			objServletResponseStream.close();
			//Report the response
			st_logger.debug("Response :- " + expectedResponse);
		}
	}

	/**
	 * Builds the whole options file at the given path from the JSON text, reopening the file for
	 * every single append. Sections come in this order: group sensitivity, groups, include,
	 * include-all, exclude, exclude-all, reserve, timeout, timeout-all. It returns true whenever
	 * it finishes; failures surface as exceptions, which doPost catches.
	 */
	private boolean parseAndPersistOptionsDetails(String optionsFileLocation,
			String optionsDetails) throws Exception {

		//Local variables
		boolean				status				=	true;
		// One builder variable is reused; each section assigns a fresh builder, so a heading never
		// carries text left over from an earlier one.
		StringBuilder		sbCommentHeader		=	new StringBuilder();

		// The file is rebuilt from scratch on every save, so anything not present in the JSON
		// payload, including lines edited by hand, does not survive a save.
		sbCommentHeader.append("################################################################################################################################\n")
					   .append("#\n")
					   .append("#	This Options file is managed by the IBM License Key Server Administration Agent.\n")
					   .append("#\n")
					   .append("################################################################################################################################\n\n\n"); 

		// Truncating first matters because the ".new" path may still hold output from an earlier
		// failed save; every later write only appends.
		Files.write(Paths.get(optionsFileLocation).normalize(), "".getBytes("UTF-8"), CREATE, TRUNCATE_EXISTING);			//First erase the whole content
		Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
		
		{
			//Create the options object from the json
			//Create Jackson object to read the string object
			Options		options		=	null;

			//Get the options instant with the string
			options = ApplicationContextLoaderListener.getObjectMapper().readValue(optionsDetails, Options.class);

			//Fetch the content of all the tags
			if ((null != options.getGroupSensitivity().getContent()) && !options.getGroupSensitivity().getContent().isEmpty()) {
				
				sbCommentHeader		= new StringBuilder();

				sbCommentHeader.append("###########################\n")
							   .append("#	User Groups Sensitivity\n")
							   .append("###########################\n\n"); 

				// This heading is written only when the sensitivity content is non-null and
				// non-empty, so otherwise the section vanishes entirely.
				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);

				// The content goes verbatim after the keyword; for content "TRUE" the file gets
				// the line "GROUPCASEINSENSITIVE TRUE" followed by two blank lines.
				String	groupSensitivity	= "GROUPCASEINSENSITIVE " + options.getGroupSensitivity().getContent() + "\n\n\n";
				//Write to file
				Files.write(Paths.get(optionsFileLocation).normalize(), groupSensitivity.getBytes("UTF-8"), APPEND);
			}

			//Groups
			if (!"GROUP ".equals(options.getGroup().get(0).getContent())) {
			
				// An entry whose content is exactly the keyword plus one space, "GROUP ", counts
				// as an empty placeholder. The heading and the closing separator depend only on
				// the first entry, so a placeholder first entry followed by real ones yields lines
				// with no heading and no separator.
				sbCommentHeader		= new StringBuilder();

				sbCommentHeader.append("###############\n")
							   .append("#	User Groups\n")
							   .append("###############\n\n"); 

				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
			}
			// Entries are visited in list order, so lines appear in the file in the same order as
			// in the JSON array.
			for (int loopCounter = 0; loopCounter < options.getGroup().size(); loopCounter++) {
				// Placeholder entries are skipped whole; other entries may hold several lines
				// joined by "\n".
				if (!"GROUP ".equals(options.getGroup().get(loopCounter).getContent())) {
					//Split the group lines
					String[] linesInContent = options.getGroup().get(loopCounter).getContent().split("\n");
					//Write each line in file
					for (int loopCounter1 = 0; loopCounter1 < linesInContent.length; loopCounter1++) {
						// Example: "GROUP a u1\nGROUP \nGROUP b u2" splits into three pieces and
						// writes "GROUP a u1" and "GROUP b u2", dropping the bare placeholder in
						// the middle; split already discards trailing empty pieces.
						if (!"GROUP ".equals(linesInContent[loopCounter1])) {
							// Each line gets its own "\n"; a "\r" that preceded the "\n" in the
							// payload stays at the end of its line.
							Files.write(Paths.get(optionsFileLocation).normalize(), (linesInContent[loopCounter1] + "\n").getBytes("UTF-8"), APPEND);
						}
					}
				}
			}
			// The last written line already ends in "\n", so these two extra newlines leave two
			// blank lines before the next heading.
			if (!"GROUP ".equals(options.getGroup().get(0).getContent())) {
				//Insert seperator
				Files.write(Paths.get(optionsFileLocation).normalize(), "\n\n".getBytes("UTF-8"), APPEND);
			}

			//Inclusion
			if (!"INCLUDE ".equals(options.getInclude().get(0).getContent())) {
				
				// Include entries follow the same placeholder rules as groups, with "INCLUDE " as
				// the empty marker.
				sbCommentHeader		= new StringBuilder();
				sbCommentHeader.append("###########################\n")
							   .append("#	User Inclusion Criteria\n")
							   .append("###########################\n\n");

				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
			}
			for (int loopCounter = 0; loopCounter < options.getInclude().size(); loopCounter++) {
				if (!"INCLUDE ".equals(options.getInclude().get(loopCounter).getContent())) {
					//Split the Include lines
					String[] linesInContent = options.getInclude().get(loopCounter).getContent().split("\n");
					//Write each line in file
					for (int loopCounter1 = 0; loopCounter1 < linesInContent.length; loopCounter1++) {
						// The comparison is exact: "INCLUDE" without the trailing space, or with
						// extra spaces, is written out as an ordinary line.
						if (!"INCLUDE ".equals(linesInContent[loopCounter1])) {
							Files.write(Paths.get(optionsFileLocation).normalize(), (linesInContent[loopCounter1] + "\n").getBytes("UTF-8"), APPEND);
						}
					}
				}
			}
			if (!"INCLUDE ".equals(options.getInclude().get(0).getContent())) {
				//Insert seperator
				Files.write(Paths.get(optionsFileLocation).normalize(), "\n\n".getBytes("UTF-8"), APPEND);
			}

			//Inclusion All
			if (!"INCLUDEALL ".equals(options.getIncludeAll().get(0).getContent())) {
				
				// The include-all section reuses the include heading text, so a file holding both
				// sections shows two identical headings; its placeholder is "INCLUDEALL ".
				sbCommentHeader		= new StringBuilder();
				sbCommentHeader.append("###########################\n")
							   .append("#	User Inclusion Criteria\n")
						       .append("###########################\n\n");

				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
			}
			for (int loopCounter = 0; loopCounter < options.getIncludeAll().size(); loopCounter++) {
				if (!"INCLUDEALL ".equals(options.getIncludeAll().get(loopCounter).getContent())) {
					//Split the IncludeAll lines
					String[] linesInContent = options.getIncludeAll().get(loopCounter).getContent().split("\n");
					//Write each line in file
					for (int loopCounter1 = 0; loopCounter1 < linesInContent.length; loopCounter1++) {
						if (!"INCLUDEALL ".equals(linesInContent[loopCounter1])) {
							Files.write(Paths.get(optionsFileLocation).normalize(), (linesInContent[loopCounter1] + "\n").getBytes("UTF-8"), APPEND);
						}
					}
				}
			}
			if (!"INCLUDEALL ".equals(options.getIncludeAll().get(0).getContent())) {
				//Insert seperator
				Files.write(Paths.get(optionsFileLocation).normalize(), "\n\n".getBytes("UTF-8"), APPEND);
			}

			//Exclusion
			if (!"EXCLUDE ".equals(options.getExclude().get(0).getContent())) {
				
				// Exclude entries use "EXCLUDE " as the placeholder; heading, lines and separator
				// follow the group pattern.
				sbCommentHeader		= new StringBuilder();
				sbCommentHeader.append("###########################\n")
							   .append("#	User Exclusion Criteria\n")
							   .append("###########################\n\n");

				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
			}
			for (int loopCounter = 0; loopCounter < options.getExclude().size(); loopCounter++) {
				if (!"EXCLUDE ".equals(options.getExclude().get(loopCounter).getContent())) {
					//Split the Exclude lines
					String[] linesInContent = options.getExclude().get(loopCounter).getContent().split("\n");
					//Write each line in file
					for (int loopCounter1 = 0; loopCounter1 < linesInContent.length; loopCounter1++) {
						if (!"EXCLUDE ".equals(linesInContent[loopCounter1])) {
							Files.write(Paths.get(optionsFileLocation).normalize(), (linesInContent[loopCounter1] + "\n").getBytes("UTF-8"), APPEND);
						}
					}
				}
			}
			if (!"EXCLUDE ".equals(options.getExclude().get(0).getContent())) {
				//Insert seperator
				Files.write(Paths.get(optionsFileLocation).normalize(), "\n\n".getBytes("UTF-8"), APPEND);
			}
			
			//Exclude All
			if (!"EXCLUDEALL ".equals(options.getExcludeAll().get(0).getContent())) {
				
				// The exclude-all heading repeats the exclude heading text; "EXCLUDEALL " marks an
				// empty entry.
				sbCommentHeader		= new StringBuilder();
				sbCommentHeader.append("###########################\n")
							   .append("#	User Exclusion Criteria\n")
							   .append("###########################\n\n");

				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
			}
			for (int loopCounter = 0; loopCounter < options.getExcludeAll().size(); loopCounter++) {
				if (!"EXCLUDEALL ".equals(options.getExcludeAll().get(loopCounter).getContent())) {
					//Split the ExcludeAll lines
					String[] linesInContent = options.getExcludeAll().get(loopCounter).getContent().split("\n");
					//Write each line in file
					for (int loopCounter1 = 0; loopCounter1 < linesInContent.length; loopCounter1++) {
						if (!"EXCLUDEALL ".equals(linesInContent[loopCounter1])) {
							Files.write(Paths.get(optionsFileLocation).normalize(), (linesInContent[loopCounter1] + "\n").getBytes("UTF-8"), APPEND);
						}
					}
				}
			}
			if (!"EXCLUDEALL ".equals(options.getExcludeAll().get(0).getContent())) {
				//Insert seperator
				Files.write(Paths.get(optionsFileLocation).normalize(), "\n\n".getBytes("UTF-8"), APPEND);
			}

			//Reservation
			if (!"RESERVE ".equals(options.getReserve().get(0).getContent())) {
				//Create header
				sbCommentHeader		= new StringBuilder();			
				// Reservation lines use "RESERVE " as the placeholder and get their own heading.
				sbCommentHeader.append("################################\n")
							   .append("#	License Reservation Criteria\n")
							   .append("################################\n\n");

				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
			}
			for (int loopCounter = 0; loopCounter < options.getReserve().size(); loopCounter++) {
				if (!"RESERVE ".equals(options.getReserve().get(loopCounter).getContent())) {
					//Split the Reserve lines
					String[] linesInContent = options.getReserve().get(loopCounter).getContent().split("\n");
					//Write each line in file
					for (int loopCounter1 = 0; loopCounter1 < linesInContent.length; loopCounter1++) {
						// As in every section, only lines that exactly equal the placeholder are
						// dropped; any other text, including blank lines inside an entry, is
						// written out as-is.
						if (!"RESERVE ".equals(linesInContent[loopCounter1])) {
							Files.write(Paths.get(optionsFileLocation).normalize(), (linesInContent[loopCounter1] + "\n").getBytes("UTF-8"), APPEND);
						}
					}
				}
			}
			if (!"RESERVE ".equals(options.getReserve().get(0).getContent())) {
				//Insert seperator
				Files.write(Paths.get(optionsFileLocation).normalize(), "\n\n".getBytes("UTF-8"), APPEND);
			}

			//Timeout
			if (!"TIMEOUT ".equals(options.getTimeout().get(0).getContent())) {
				//Create header
				sbCommentHeader		= new StringBuilder();			
				// Timeout lines use "TIMEOUT " as the placeholder.
				sbCommentHeader.append("##############################\n")
							   .append("#	Feature Inactivity Timeout\n")
							   .append("##############################\n\n");

				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
			}
			for (int loopCounter = 0; loopCounter < options.getTimeout().size(); loopCounter++) {
				if (!"TIMEOUT ".equals(options.getTimeout().get(loopCounter).getContent())) {
					//Split the Timeout lines
					String[] linesInContent = options.getTimeout().get(loopCounter).getContent().split("\n");
					//Write each line in file
					for (int loopCounter1 = 0; loopCounter1 < linesInContent.length; loopCounter1++) {
						if (!"TIMEOUT ".equals(linesInContent[loopCounter1])) {
							Files.write(Paths.get(optionsFileLocation).normalize(), (linesInContent[loopCounter1] + "\n").getBytes("UTF-8"), APPEND);
						}
					}
				}
			}
			if (!"TIMEOUT ".equals(options.getTimeout().get(0).getContent())) {
				//Insert seperator
				Files.write(Paths.get(optionsFileLocation).normalize(), "\n\n".getBytes("UTF-8"), APPEND);
			}

			//TimeoutAll
			if (!"TIMEOUTALL ".equals(options.getTimeoutAll().get(0).getContent())) {
				//Create header
				sbCommentHeader		= new StringBuilder();			
				// The timeout-all heading repeats the timeout heading text; "TIMEOUTALL " marks an
				// empty entry.
				sbCommentHeader.append("##############################\n")
							   .append("#	Feature Inactivity Timeout\n")
						       .append("##############################\n\n");

				Files.write(Paths.get(optionsFileLocation).normalize(), sbCommentHeader.toString().getBytes("UTF-8"), APPEND);
			}
			for (int loopCounter = 0; loopCounter < options.getTimeoutAll().size(); loopCounter++) {
				if (!"TIMEOUTALL ".equals(options.getTimeoutAll().get(loopCounter).getContent())) {
					//Split the TimeoutAll lines
					String[] linesInContent = options.getTimeoutAll().get(loopCounter).getContent().split("\n");
					//Write each line in file
					for (int loopCounter1 = 0; loopCounter1 < linesInContent.length; loopCounter1++) {
						if (!"TIMEOUTALL ".equals(linesInContent[loopCounter1])) {
							// Unlike the earlier sections, no separator follows this one, so the
							// file ends right after the last timeout-all line.
							Files.write(Paths.get(optionsFileLocation).normalize(), (linesInContent[loopCounter1] + "\n").getBytes("UTF-8"), APPEND);
						}
					}
				}
			}
		}
		
		// The status is never changed from true, so the result carries no information beyond the
		// fact that no exception was thrown.
		return status;
	}

	/**
	 * The logger instance.
	 */
	private static final Logger st_logger    = LogManager.getLogger(SaveOptionsDetails.class);
}
