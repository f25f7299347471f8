package com.ibm.icl.converter.parser;

import java.util.List;

public interface ILogFileParser {
	/**
	 * Returns lines from index startLineNo onward; zero reads the whole file.
	 */
	public List<String> parse(String agentType, String filePath, long startLineNo);
	public long getLinesCount();
}
