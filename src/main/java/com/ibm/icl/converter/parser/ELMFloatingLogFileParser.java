/*
 * Returns a log file's lines from a start index onward, dropping lines that contain "extend" or
 * "token" and repeated lines. It reads as UTF-8, falls back to ISO-8859-1 when that throws, and
 * records the unfiltered line count in a static field read by getLinesCount.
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

public class ELMFloatingLogFileParser implements ILogFileParser {
	private static long noOfLines = 0;
	// Skip lines containing the words "extend", "token"
	private static final ArrayList<String> listSkippedLinesELM = new ArrayList<>(Arrays.asList("extend", "token"));
	private static final Logger st_logger = LogManager.getLogger(ELMFloatingLogFileParser.class);

	public List<String> parse(String agentType, String filePath, long startLineNo) {
		List<String> lstLogLines = new ArrayList<String>();

		try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
			// A negative startLineNo makes skip throw here and in the retry, so parse returns an
			// empty list.
			lstLogLines = stream.skip(startLineNo).collect(Collectors.toList());
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
			try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.ISO_8859_1)) {
				lstLogLines = stream.skip(startLineNo).collect(Collectors.toList());
			} catch (Exception ex2) {
				st_logger.error(ex2.getMessage(), ex2);
			}
		}
		noOfLines = lstLogLines.size();

		List<String> filteredLogLines = new ArrayList<>();
		try (Stream<String> stream = lstLogLines.stream()) {
			// distinct keeps the first of equal lines in file order, so three identical lines
			// become one.
			filteredLogLines = stream.filter(line -> !isStringInList(line)).distinct().collect(Collectors.toList());
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
		return filteredLogLines;
	}

	private static boolean isStringInList(final String aString) {
		// Matching is case-sensitive substring search, so "tokens" is also skipped but "Token" is
		// not.
		return listSkippedLinesELM.parallelStream().anyMatch(aString::contains);
	}

	public long getLinesCount() {
		// Lines read by the most recent parse call on any instance, before skipping-word and
		// duplicate filtering.
		return noOfLines;
	}

}
