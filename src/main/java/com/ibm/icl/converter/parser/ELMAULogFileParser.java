/*
 * Reads a log file from a given line onward and returns its lines, minus any containing "extend"
 * or "token", with duplicates removed. parse decodes the file as UTF-8; if that throws, it logs
 * the error and rereads the file as ISO-8859-1. The number of lines read before filtering goes
 * into a static field that getLinesCount reports.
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

public class ELMAULogFileParser implements ILogFileParser {
	/**
	 * Static, so every instance shares it and it holds the count from whichever parse ran last; it
	 * is 0 until then.
	 */
	private static long noOfLines = 0;
	// Skip lines containing the words "extend", "token"
	private static final ArrayList<String> listSkippedLinesELM = new ArrayList<>(Arrays.asList("extend", "token"));
	private static final Logger st_logger = LogManager.getLogger(ELMAULogFileParser.class);

	public List<String> parse(String agentType, String filePath, long startLineNo) {
		List<String> lstLogLines = new ArrayList<String>();

		try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
			lstLogLines = stream.skip(startLineNo).collect(Collectors.toList());
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
			// ISO-8859-1 maps every byte to a character, so this retry has no decoding failures;
			// if it still throws, the list stays empty.
			try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.ISO_8859_1)) {
				lstLogLines = stream.skip(startLineNo).collect(Collectors.toList());
			} catch (Exception ex2) {
				st_logger.error(ex2.getMessage(), ex2);
			}
		}
		// Counted after the skip but before filtering: startLineNo 10 on a 25-line file gives 15.
		noOfLines = lstLogLines.size();

		List<String> filteredLogLines = new ArrayList<>();
		try (Stream<String> stream = lstLogLines.stream()) {
			filteredLogLines = stream.filter(line -> !isStringInList(line)).distinct().collect(Collectors.toList());
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
		return filteredLogLines;
	}

	private static boolean isStringInList(final String aString) {
		return listSkippedLinesELM.parallelStream().anyMatch(aString::contains);
	}

	public long getLinesCount() {
		return noOfLines;
	}


}
