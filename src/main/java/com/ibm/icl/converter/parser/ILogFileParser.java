package com.ibm.icl.converter.parser;

import java.util.List;

public interface ILogFileParser {
	/**
	 * Returns lines from index startLineNoLKS onward; zero reads the whole file.
	 */
	public List<String> parse(String startingDate, String filePath, long startLineNoLKS);
	public long getLinesCount();
}
