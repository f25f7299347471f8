/*
 * Keeps one shared record of the license server being converted and of how far conversion has
 * progressed. It holds the server's type, host and port, the log file being read, the next line to
 * convert, the last line processed, when the last cycle ended, and four fetch counters. The
 * private constructor leaves getInstance as the only way to obtain the object, so every caller
 * reads and writes the same fields. A value set by one caller is what any later getter returns.
 */
package com.ibm.icl.converter.data;

import java.time.ZonedDateTime;

public class Server {
	/**
	 * Private, so no other class can build a second instance.
	 */
	private Server() {}

	//------------------------------------------------------------------------
	// Getters
	//------------------------------------------------------------------------
	
	public static Server getInstance() {
		// The instance is created on the first call only, and later calls return that same object.
		if (null == st_Server) {
			st_Server = new Server();
		}
		
		return st_Server;
	}
	
	public String getType() { return Type; }
	public String getHost() { return Host; }
	/**
	 * Port is stored as an int and returned as text, so 27000 becomes "27000" and an unset port
	 * gives "0".
	 */
	public String getPort() { return String.valueOf(Port); }
	
	public String getCurrentLogFilePath() { return currentLogFilePath; }
	public long getNextConversionLineNumber() { return nextConversionLineNumber; }
	public String getLastProcessedLogLine() { return lastProcessedLogLine; }
	/**
	 * Returns the value stored by setLastConversionCycleEndTime, which is null until that setter
	 * is called.
	 */
	public ZonedDateTime getLastConversionCycleTime() { return lastConversionCycleEndTime; }
	
	public int getUserDataFetchCounter() { return userDataFetchCounter; }
	public int getActivityFetchCounter() { return activityFetchCounter; }
	public int getPeakFetchCounter() { return peakFetchCounter; }
	public int getDenialFetchCounter() { return denialFetchCounter; }

	//------------------------------------------------------------------------
	// Setters
	//------------------------------------------------------------------------
	
	public void setType(String type) { Type = type; }
	public void setHost(String host) { Host = host; }
	public void setPort(int port) { Port = port; }
	
	public void setCurrentLogFilePath(String path) { currentLogFilePath = path; }
	public void setNextConversionLineNumber(long lineNo) { nextConversionLineNumber = lineNo; }
	public void setLastProcessedLogLine(String line) { lastProcessedLogLine = line; }
	public void setLastConversionCycleEndTime(ZonedDateTime endTime) { lastConversionCycleEndTime = endTime; }
	
	public void setUserDataFetchCounter(int userDataFetchCounter) { this.userDataFetchCounter = userDataFetchCounter;}
	public void setActivityFetchCounter(int activityFetchCounter) { this.activityFetchCounter = activityFetchCounter;}
	public void setPeakFetchCounter(int peakFetchCounter) { this.peakFetchCounter = peakFetchCounter;}
	public void setDenialFetchCounter(int denialFetchCounter) { this.denialFetchCounter = denialFetchCounter;}

	//------------------------------------------------------------------------
	// To String
	//------------------------------------------------------------------------

	@Override
	public String toString() {
		// Joins every field with "===" and also ends with it. Null fields print as "null", so a
		// fresh instance begins "null===null===0===".
		return  Host           + "===" +
                Type           + "===" +
  		        Port           + "===" +
                currentLogFilePath + "===" +
  		        lastConversionCycleEndTime + "===" +
				nextConversionLineNumber + "===" +
				lastProcessedLogLine + "===" +
				userDataFetchCounter + "===" +
				activityFetchCounter + "===" +
				peakFetchCounter + "===" +
				denialFetchCounter + "===";
	}

	//------------------------------------------------------------------------
	// Instance Variables
	//------------------------------------------------------------------------
	
	private String Type  = null;
	private String Host  = null;
	private int Port     = 0;

	private String currentLogFilePath  = null;
	/**
	 * Stays at 0 until a conversion position is recorded.
	 */
	private long nextConversionLineNumber = 0;
	private String lastProcessedLogLine = null;
	private ZonedDateTime lastConversionCycleEndTime = null;
	
	private int userDataFetchCounter = 0;
	private int activityFetchCounter = 0;
	private int peakFetchCounter = 0;
	private int denialFetchCounter = 0;

	private static Server st_Server = null;
}
