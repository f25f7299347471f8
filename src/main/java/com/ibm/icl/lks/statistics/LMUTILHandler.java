/*
 * Runs the license server's lmutil and lmgrd programs through GenericUtilities.getCommandOutput
 * and parses their text output into strings for callers. Each command-building method reads
 * SERVER_INSTALLATION_LOCATION and LICENSE_FILES_LOCATION from the shared agent configuration,
 * returns null when the installation location is unset, and wraps paths in double quotes on
 * non-Unix systems. getServerDetails calls getLMSTATOutput itself, while the other parsers take
 * lmstat text as a parameter. setPortAtHost writes PORT_AT_HOST back into that configuration, so
 * later lmstat calls target that port@host instead of the license file. Results are
 * '==='-separated strings or JSON fragments without outer braces.
 */
package com.ibm.icl.lks.statistics;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.converter.core.DataConversionManager;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LMUTILHandler {

	/**
	 * Returns the output of LMSTAT command which is used it various utility methods
	 * @return String LMSTAT Output
	 */
	public String getLMSTATOutput () {
		String pathToLMUTIL = null;

		pathToLMUTIL = (String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("SERVER_INSTALLATION_LOCATION");
		if (null == pathToLMUTIL) {
			return null;
		}

		// Normalizing removes redundant '.' and '..' segments before the executable name is
		// appended to the directory.
		pathToLMUTIL = Paths.get(pathToLMUTIL).normalize().toString();
		if (SystemUtils.IS_OS_UNIX) 
			pathToLMUTIL += File.separator + "lmutil";
		else 
			pathToLMUTIL = "\"" + pathToLMUTIL + File.separator + "lmutil.exe\"";
		
		List<String> listOfCommands = new ArrayList<String>();
		listOfCommands.add(pathToLMUTIL);
		listOfCommands.add("lmstat");
		listOfCommands.add("-a");
		listOfCommands.add("-c");
		// A non-empty PORT_AT_HOST takes precedence over the license file path: once setPortAtHost
		// has stored 27000@hostA, the command ends with -c 27000@hostA.
		String portAtHost = getPortAtHost();
		if (null != portAtHost) 
			listOfCommands.add(portAtHost);
		else if (SystemUtils.IS_OS_UNIX)	
			listOfCommands.add((String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LICENSE_FILES_LOCATION"));
		else
			listOfCommands.add("\"" + (String) ApplicationContextLoaderListener.getAgentConfiguration().
					getProperty("LICENSE_FILES_LOCATION") + "\"");
		
		String lmstatOutput = GenericUtilities.getCommandOutput(listOfCommands);
		return lmstatOutput;
	}
	
	/**
	 * Get license server details. This will provide if the license server is running, if running, what are the details 
	 * @return String License server status details
	 */
	public String getServerDetails() {
		String serverDetails = null;
		String lmstatOutput = getLMSTATOutput();
		int index;
		String relevantOutput;
		String[] subStrs;
		if (null == lmstatOutput) {
			return null;
		}

		// Both markers must appear, otherwise the result is just "Not Running". On success the
		// result has the form Running===<text before the first @ on the status line>===<license
		// file path>===<LOG_FILE_PATH>===<conversion status>.
		if (lmstatOutput.contains("license server UP") && lmstatOutput.contains("ibmratl: UP")) {
			serverDetails = "Running";
			
			/*============================================================*/
			//Find the server and port details
			index = lmstatOutput.indexOf("License server status: ");
			relevantOutput = lmstatOutput.substring(index+23);		//23 is the length of "License server status: "
			index = relevantOutput.indexOf("\n");
			relevantOutput= relevantOutput.substring(0, index);
			// For a status line of 27000@hostA this keeps 27000.
			subStrs = relevantOutput.split("@");
			serverDetails += "===" + subStrs[0];		//grab the first element
			
			/*============================================================*/
			//find the license file location
			index = lmstatOutput.indexOf("License file(s) on ");
			// Skips past the "License file(s) on " prefix, then takes the text after the next ": "
			// up to the end of that line.
			relevantOutput = lmstatOutput.substring(index+20);
			index = relevantOutput.indexOf(": ");
			relevantOutput= relevantOutput.substring(index+2);
			index = relevantOutput.indexOf("\n");
			// index-1 also drops the character just before the newline.
			relevantOutput= relevantOutput.substring(0, index-1);
			serverDetails += "===" + relevantOutput;
			
			serverDetails += "===" + ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LOG_FILE_PATH");
			// Doubles each backslash in everything built so far, so C:\lic becomes C:\\lic; the
			// conversion status appended next is not escaped.
			serverDetails = serverDetails.replace("\\","\\\\");
			
			serverDetails += "===" + DataConversionManager.getInstance().getConversionStatus();
			
			st_logger.trace(serverDetails);
		}
		else {
			serverDetails = "Not Running";
		}
		
		return serverDetails;
	}
	
	/**
	 * Start the license server.
	 * @throws Exception
	 */
	public String startServer() throws Exception {
		String pathToLMGRD = null;
		String pathToLogFile = null;
		
		pathToLMGRD = (String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("SERVER_INSTALLATION_LOCATION");
		if (null == pathToLMGRD) {
			return null;
		}
		pathToLMGRD = Paths.get(pathToLMGRD).normalize().toString();
		
		// The logs directory sits beside the installation directory: for /opt/lks/bin it is
		// /opt/lks/logs. It is created before the OS branch, so this happens on Windows too, and
		// createDirectory makes only that one level.
		pathToLogFile = Paths.get(pathToLMGRD).normalize().getParent().normalize().toString();
		pathToLogFile += File.separator + "logs";
		if (!Files.exists(Paths.get(pathToLogFile).normalize()))
			Files.createDirectory(Paths.get(pathToLogFile).normalize());
		
		if (SystemUtils.IS_OS_UNIX) {
			pathToLMGRD += File.separator + "lmgrd";
			pathToLogFile += File.separator + "lks_agent.log";
		}
		else {
			pathToLMGRD  = "\"" + pathToLMGRD + File.separator + "lmgrd.exe\"";
			pathToLogFile = "\"" + pathToLogFile + File.separator + "lks_agent.log\"";
		}
		
		List<String> listOfCommands = new ArrayList<String>();
		listOfCommands.add(pathToLMGRD);
		listOfCommands.add("-c");
		if (SystemUtils.IS_OS_UNIX)
			listOfCommands.add((String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LICENSE_FILES_LOCATION"));
		else 
			listOfCommands.add("\"" + (String) ApplicationContextLoaderListener.getAgentConfiguration().
					getProperty("LICENSE_FILES_LOCATION") + "\"" );
		listOfCommands.add("-l");
		listOfCommands.add(pathToLogFile);		

		String commandOutput = null;
		if (SystemUtils.IS_OS_UNIX)
			commandOutput = GenericUtilities.getCommandOutput(listOfCommands);
		else {
			// On Windows the lmgrd command built above is discarded, and the server is started as
			// a Windows service with net start instead.
			listOfCommands.clear();
			listOfCommands.add("net");
			listOfCommands.add("start");
			listOfCommands.add("\"IBM License Key Server\"");
			commandOutput = GenericUtilities.getCommandOutput(listOfCommands);
		}
		return commandOutput;
	}
	
	/**
	 * Stop the license server.
	 * @return
	 */
	public String stopServer () {
		String pathToLMUTIL = null;

		pathToLMUTIL = (String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("SERVER_INSTALLATION_LOCATION");
		if (null == pathToLMUTIL) {
			return null;
		}
		pathToLMUTIL = Paths.get(pathToLMUTIL).normalize().toString();
		
		if (SystemUtils.IS_OS_UNIX)
			pathToLMUTIL += File.separator + "lmutil";
		else 
			pathToLMUTIL = "\"" + pathToLMUTIL + File.separator + "lmutil.exe\"";

		// Builds lmutil lmdown -q -c <license files> for Unix.
		List<String> listOfCommands = new ArrayList<String>();
		listOfCommands.add(pathToLMUTIL);
		listOfCommands.add("lmdown");
		listOfCommands.add("-q");
		listOfCommands.add("-c");
		if (SystemUtils.IS_OS_UNIX)
			listOfCommands.add((String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("LICENSE_FILES_LOCATION"));
		else
			listOfCommands.add("\"" + (String) ApplicationContextLoaderListener.getAgentConfiguration().
					getProperty("LICENSE_FILES_LOCATION") + "\"" );

		
		String commandOutput = null;
		if (SystemUtils.IS_OS_UNIX)
			commandOutput = GenericUtilities.getCommandOutput(listOfCommands);
		else {
			// As in startServer, Windows ignores the lmdown command and stops the service through
			// net stop.
			listOfCommands.clear();
			listOfCommands.add("net");
			listOfCommands.add("stop");
			listOfCommands.add("\"IBM License Key Server\"");
			commandOutput = GenericUtilities.getCommandOutput(listOfCommands);
		}
		return commandOutput;
	}
	
	/**
	 * Get Redundant Triad Details. Will provide details of licence server triad as well as which on is acting as master within triad
	 * @param lmstatOutput
	 * @return String Triad details and index of master in triad, separated by "===". 
	 */
	public String getRedundantTriadDetails (String lmstatOutput) {
		String triadDetails = null;
		
		try {
			// Drops everything before the status line so that get(0) below returns that line. If
			// the marker is absent, indexOf gives -1, substring throws and the catch returns null;
			// a null argument ends the same way.
			lmstatOutput = lmstatOutput.substring(lmstatOutput.indexOf("License server status: "));
			
			List<String> linesInLMSTATOutput = new ArrayList<String>(Arrays.asList(lmstatOutput.split("\n")));
			
			String licenseServerDetails = linesInLMSTATOutput.get(0);
			licenseServerDetails = licenseServerDetails.substring(23);			
			// The text after the 23-character prefix is split on commas, and only exactly three
			// entries produce a result.
			String[] listOfServerDetails = licenseServerDetails.split(",");
			
			//Lets find which system is acting as MASTER in triad
			List<String> listOfMasterLines = linesInLMSTATOutput.stream().
					filter(str -> str.trim().contains("license server UP (MASTER)")).map(str -> str.trim()).
					collect(Collectors.toList());
			// Keeps the master line's text up to its first space, minus the character before that
			// space: "hostB: license server UP (MASTER)" yields hostB. Without a MASTER line,
			// get(0) throws and the exception is caught below.
			String masterServer = listOfMasterLines.get(0).substring(0, listOfMasterLines.get(0).indexOf(" ")-1);
			int indexMasterServer = 0;
			// The result has the form entry0===entry1===entry2===i, where i is 1 or 2 if that
			// entry contains the master name and 0 otherwise. Any other entry count leaves the
			// result null.
			if (3 == listOfServerDetails.length) {
				triadDetails = listOfServerDetails[0] + "===" + listOfServerDetails[1] + "===" + listOfServerDetails[2];
				triadDetails = triadDetails.trim();
				if (listOfServerDetails[1].contains(masterServer)) 
					indexMasterServer = 1;
				else if (listOfServerDetails[2].contains(masterServer)) 
					indexMasterServer = 2;
				triadDetails += "===" + indexMasterServer;
			}	
			st_logger.trace("Triad detailing succeeded");
		}
		catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		}
		return triadDetails;
	}
	
	/**
	 * Construct the Token Usage Summary from process lmstat -a -c output.
	 * @param lmstatOutput
	 * @return String JSON containing totol number of tokens available and number of tokens that are in used.
	 */
	public String constructTokenUsageSummary(String lmstatOutput) {
		String jsonSummary = null;
		int index = -1;
		List<String> linesInOutput = null;
		String tokensIndicator = null;
		String tokensDetails = null;
		String totalNoOfTokens = null;
		String noOfTokensInUse = null;
		
		// Lines are split on '\n' only; a null argument throws NullPointerException here, and this
		// method has no catch.
		linesInOutput = Arrays.stream(lmstatOutput.split("\n"))
                .map(elem -> new String(elem))
                .collect(Collectors.toList());
		
		// Any line containing the TLSTOK users marker is used, and without one the method returns
		// null.
		tokensIndicator = linesInOutput.stream().
				filter(str -> str.trim().contains("Users of TLSTOK:")).
				findAny().orElse(null);
		if (null == tokensIndicator)
			return null;
		
		// For "Users of TLSTOK:  (Total of 100 licenses issued;  Total of 20 licenses in use)"
		// this step leaves "100 licenses issued; ...", and the next step takes 100. The second
		// "Total of " then yields 20, giving "Tokens":{"Total":100,"InUse":20,"Available":80}.
		index =  tokensIndicator.indexOf("Total of ");
		tokensDetails = tokensIndicator.substring(index+9);
		
		index = tokensDetails.indexOf((int)' ');
		totalNoOfTokens = tokensDetails.substring(0, index);
		jsonSummary = "\"Tokens\":{\"Total\":" + totalNoOfTokens;
		
		index =  tokensDetails.indexOf("Total of ");
		tokensDetails = tokensDetails.substring(index+9);
		index = tokensDetails.indexOf((int)' ');
		noOfTokensInUse = tokensDetails.substring(0, index);
		jsonSummary += ",\"InUse\":" + noOfTokensInUse;
		// Available is computed rather than parsed, and non-numeric counts make Integer.valueOf
		// throw NumberFormatException to the caller.
		jsonSummary += ",\"Available\":" + (Integer.valueOf(totalNoOfTokens) - Integer.valueOf(noOfTokensInUse)) + "}";
		return jsonSummary;
	}
	
	/**
	 * Get port on which license server should be started up. 
	 * @return String port@host
	 */
	public String getPortAtHost () {
		String portAtHost = (String)ApplicationContextLoaderListener.getAgentConfiguration().getProperty("PORT_AT_HOST");
		// An empty value counts as unset, so getLMSTATOutput falls back to the license file path.
		if (null != portAtHost && !portAtHost.isEmpty())
			return portAtHost;
		else
			return null;
	}
	
	/**
	 * Get port on which license server is running. This will be needed for lmstat operations
	 * @param String lmstatOutput
	 */
	public void setPortAtHost (String lmstatOutput) {
		String portAtHost = null;
		//Find the server and port details
		portAtHost = lmstatOutput.substring(lmstatOutput.indexOf("License server status: "));
		portAtHost = portAtHost.replaceAll("\\r?\\n", "===");
		portAtHost = portAtHost.substring(23, portAtHost.indexOf("===")).trim();
		// Writing to the shared configuration changes the -c target of every later getLMSTATOutput
		// call.
		ApplicationContextLoaderListener.getAgentConfiguration().setProperty("PORT_AT_HOST", portAtHost);
	}
	
	/**
	 * Get LKS version information
	 * @return
	 */
	public String getLKSVersionInformation () {
		String versionInfo = null;
		String pathToLMUTIL = null;
		String lmverOutput = null;

		pathToLMUTIL = (String) ApplicationContextLoaderListener.getAgentConfiguration().getProperty("SERVER_INSTALLATION_LOCATION");
		if (null == pathToLMUTIL) {
			return null;
		}
		
		pathToLMUTIL = Paths.get(pathToLMUTIL).normalize().toString();
		if (SystemUtils.IS_OS_UNIX) 
			pathToLMUTIL += File.separator + "lmutil";
		else 
			pathToLMUTIL = "\"" + pathToLMUTIL + File.separator + "lmutil.exe\"";

		List<String> listOfCommands = new ArrayList<String>();
		// The lmutil path appears twice: once as the program and once as the argument to lmver.
		listOfCommands.add(pathToLMUTIL);
		listOfCommands.add("lmver");
		listOfCommands.add(pathToLMUTIL);
		
		lmverOutput = GenericUtilities.getCommandOutput(listOfCommands);
		st_logger.trace(lmverOutput);
		
		//Keep the text from "FlexNet" up to just before "build"
		lmverOutput = lmverOutput.substring(0, lmverOutput.indexOf("build")-1);
		lmverOutput = lmverOutput.substring(lmverOutput.indexOf("FlexNet"));
		
		versionInfo = "\"FNP\":\"" + lmverOutput + "\"";
		versionInfo += ",\"LKS\":\"9.0\"";
		return versionInfo;
	}

	/**
	 * A single logger is shared by all instances; it traces parsed results and logs errors caught
	 * in getRedundantTriadDetails.
	 */
	private static final Logger st_logger = LogManager.getLogger (LMUTILHandler.class);
}
