/*
 * Serves a GET request with the contents of the options file ibmratl.opt as JSON. doGet builds the
 * file path from the SERVER_INSTALLATION_LOCATION agent property and, if the file exists, passes
 * it to loadOptionsDetails, which turns each keyword line into an entry of an Options object and
 * serializes it. Whichever path is taken, the finally block writes the chosen body: the serialized
 * options, {"Status":"Absent"} when the file is missing, or [] on any exception.
 */
package com.ibm.icl.communication.servlets;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.lks.options.Exclude;
import com.ibm.icl.lks.options.ExcludeAll;
import com.ibm.icl.lks.options.Group;
import com.ibm.icl.lks.options.GroupSensitivity;
import com.ibm.icl.lks.options.Include;
import com.ibm.icl.lks.options.IncludeAll;
import com.ibm.icl.lks.options.Options;
import com.ibm.icl.lks.options.Reserve;
import com.ibm.icl.lks.options.Timeout;
import com.ibm.icl.lks.options.TimeoutAll;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/communication/GetOptionsFileDetails")
public class GetOptionsFileDetails extends HttpServlet {
	@RequestMapping(method = RequestMethod.GET)
	public void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		String expectedResponse = null;
		try {
			//get the location of options file
			final String optionsFileLocation = (String) ApplicationContextLoaderListener
					.getAgentConfiguration().getProperty(
							"SERVER_INSTALLATION_LOCATION");
			boolean doesOptionFileExist = false;
			// Only existence is checked here, so a file that exists but cannot be read still
			// reaches loadOptionsDetails and ends as [].
			doesOptionFileExist = Files.exists(Paths.get(
					optionsFileLocation + "/" + "ibmratl.opt").normalize());
			st_logger.trace(optionsFileLocation + "/" + "ibmratl.opt");
			if (!doesOptionFileExist) {
				expectedResponse = "{\"Status\":\"Absent\"}";
				st_logger.info("Options file not found");
				// Returning here still runs the finally block, which writes the Absent status; no
				// error status code is set for this case.
				return;
			} else
				expectedResponse = loadOptionsDetails(optionsFileLocation + "/"
						+ "ibmratl.opt");
		} catch (final Exception e) {
			st_logger.error(e.getMessage(), e);
			// An empty JSON array is the reply for every failure, including the exception that
			// loadOptionsDetails logs and rethrows, so that error is logged twice.
			expectedResponse = "[]";
		} finally {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			st_logger.debug(expectedResponse);
			final OutputStream objServletResponseStream = response
					.getOutputStream();
			// The body is encoded as UTF-8 to match the declared charset, and the length is the
			// byte count rather than the character count; for example "é" takes 2 bytes.
			objServletResponseStream.write(expectedResponse.getBytes("UTF-8"), 0,
					expectedResponse.getBytes("UTF-8").length);
			objServletResponseStream.close();
		}
	}

	/**
	 * Drops lines starting with # and empty lines, reads tabs as spaces and drops a keyword alone on
	 * its line. For each remaining line, the word before the first space selects the entry, and the
	 * rest of the line becomes its content. Example: "GROUP dev alice bob" gives a Group with
	 * content "dev alice bob".
	 */
	private String loadOptionsDetails(final String optionFilePath)
			throws Exception {
		// The filters run in order on the raw line, so only a '#' in the first column marks a
		// comment; an indented comment passes and ends with an empty keyword.
		List<String> optionLines = new ArrayList<>();
		// Files.lines decodes the file as UTF-8, and malformed bytes throw while the stream is
		// consumed; the catch below handles that case too.
		try (Stream<String> stream = Files
				.lines(Paths.get(optionFilePath))) {
			/*
			 * filter(line-> !line.startsWith("#")): removes all the entries
			 * starting with # filter(line-> !line.isEmpty()) : removes the empty
			 * lines
			 */
			optionLines = stream.filter(line -> !line.startsWith("#"))
					.filter(line -> !line.isEmpty()).map(line -> line.replace('\t', ' '))
					.filter(line -> line.contains(" ")).collect(Collectors.toList());
		} catch (final Exception e) {
			st_logger.error(e.getMessage(), e);
			// Rethrowing hands the failure to doGet, which replies [].
			throw e;
		}

		// One Options object collects the entries in file order; GROUPCASEINSENSITIVE alone is
		// stored with a setter, so its last occurrence wins, while every other keyword appends.
		final Options options = new Options();
		for (int loopCounter = 0; loopCounter < optionLines.size(); loopCounter++) {
			// Every kept line has a space. A line starting with a space yields an empty keyword
			// and is ignored by the default branch.
			final int indexOfFirstSpace = optionLines.get(loopCounter).indexOf(" ");
			// Matching is case-sensitive, so a line such as "group dev" falls to the default
			// branch and is skipped.
			final String keyword = optionLines.get(loopCounter)
					.substring(0, indexOfFirstSpace).trim();

			// Process the keywords from options file and update the options pojo
			// object fields accordingly
			switch (keyword) {
			case "GROUPCASEINSENSITIVE":
				final GroupSensitivity sensitivity = new GroupSensitivity();
				// Content is everything after the first space, with extra spaces kept; for example
				// "GROUP  dev " gives " dev ".
				sensitivity.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.setGroupSensitivity(sensitivity);
				break;
			case "GROUP":
				final Group group = new Group();
				group.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.addGroup(group);
				break;
			case "INCLUDE":
				final Include include = new Include();
				include.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.addInclude(include);
				break;
			case "INCLUDEALL":
				final IncludeAll includeAll = new IncludeAll();
				includeAll.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.addIncludeAll(includeAll);
				break;
			case "EXCLUDE":
				final Exclude exclude = new Exclude();
				exclude.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.addExclude(exclude);
				break;
			case "EXCLUDEALL":
				final ExcludeAll excludeAll = new ExcludeAll();
				excludeAll.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.addExcludeAll(excludeAll);
				break;
			case "RESERVE":
				final Reserve reserve = new Reserve();
				reserve.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.addReserve(reserve);
				break;
			case "TIMEOUT":
				final Timeout timeOut = new Timeout();
				timeOut.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.addTimeout(timeOut);
				break;
			case "TIMEOUTALL":
				final TimeoutAll timeOutAll = new TimeoutAll();
				timeOutAll.setContent(
						optionLines.get(loopCounter).substring(indexOfFirstSpace + 1));
				options.addTimeoutAll(timeOutAll);
				break;
			default:
				// ignored unexpected keywords.
				break;
			}
		}
		// An empty file, or one whose keywords are all ignored, still yields the serialization of
		// a freshly constructed Options.
		return ApplicationContextLoaderListener.getObjectMapper()
				.writeValueAsString(options);
	}

	private static final long serialVersionUID = -2225372715501893681L;

	/**
	 * Shared by all requests; the file path is logged at trace level and every response body at
	 * debug level.
	 */
	private static final Logger st_logger = LogManager
			.getLogger(GetOptionsFileDetails.class);
}
