/*
 * Reads a log file from a start index onward and keeps only lines that contain none of a fixed set
 * of substrings. Lines containing ",DENIED," are also removed unless they contain
 * ",DENIED,TLSTOK,". Unlike the other parsers here, duplicate lines are kept. Reading is tried as
 * UTF-8, then as ISO-8859-1 if that throws. The pre-filter line count is stored statically for
 * getLinesCount.
 */
package com.ibm.icl.converter.parser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LKSLogFileParser implements ILogFileParser {

	/**
	 * Shared by all instances; overwritten on every parse.
	 */
	private static long noOfLines = 0;
	// Skip lines containing the words "REREAD" "STOP" "SWITCH-FROM" ",[;t;"
	// ",IN-F," ",IN,rhapsody_lang_pack,"
	// ",IN,ADALangPack," ",IN,ibmrtw,", ",[lmdiag]"
	private static final ArrayList<String> listSkippedLinesLKS = new ArrayList<>(
			Arrays.asList("REREAD", "STOP", "SWITCH-FROM", ",[;t;", ",IN-F,", ",IN,rhapsody_lang_pack,",
					",IN,ADALangPack,", ",IN,ibmrtw,", ",[lmdiag]"));

	private static final Logger st_logger = LogManager.getLogger(LKSLogFileParser.class);

	public List<String> parse(String agentType, String filePath, long startLineNo) {

		List<String> lstLogLines = new ArrayList<String>();

		try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
			lstLogLines = stream.skip(startLineNo).collect(Collectors.toList());
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
			try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.ISO_8859_1)) {
				lstLogLines = stream.skip(startLineNo).collect(Collectors.toList());
			} catch (Exception ex2) {
				st_logger.error(ex2.getMessage(), ex2);
			}
		}
		// The count includes lines later filtered out.
		noOfLines = lstLogLines.size();

		List<String> filteredLogLines = new ArrayList<>();
		// A line "a,DENIED,TLSTOK,b" passes the second filter, while "a,DENIED,X,b" is removed.
		try (Stream<String> stream = lstLogLines.stream()) {
			// DENIED lines are dropped, except those denied for TLSTOK
			filteredLogLines = stream.filter(line -> !isStringInList(line))
									.filter(line -> !line.contains(",DENIED,") || line.contains(",DENIED,TLSTOK,"))
									.collect(Collectors.toList());
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
		return filteredLogLines;
	}

	private static boolean isStringInList(final String aString) {
		// True when the line contains any entry as a case-sensitive substring.
		return listSkippedLinesLKS.parallelStream().anyMatch(aString::contains);
	}

	public long getLinesCount() {
		return noOfLines;
	}
}
