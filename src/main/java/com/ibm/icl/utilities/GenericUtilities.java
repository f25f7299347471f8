/*
 * Static helpers for a servlet-side agent. They read request parameters, store and recover an
 * AES-encrypted password as an IV file plus a ciphertext file, run external commands, and zip
 * files. They also time the next hourly run, format dates and numbers by locale, and check that
 * file paths lie under allowed install directories. Shared static state is small: the two
 * date-format tables loaded lazily from ICLAGENT_HOME/conf, one error-message slot, and paths read
 * from the ICLAGENT_HOME system property at class initialization. Most methods log a failure and
 * return null instead of throwing; zipFiles rethrows.
 */
package com.ibm.icl.utilities;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.base.configuration.CustomAuthenticator;
import com.ibm.icl.security.AESEncryption;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.SimpleDateFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GenericUtilities {

	/**
	 * The input is returned untrimmed when it has any non-whitespace character, so "  a " comes
	 * back as "  a ". Null, "" and "   " all give null.
	 */
	public static String validateStringIsNotNULLNotEmpty(String input) {
		if ((null != input) && !input.trim().isEmpty()) {
			return input;
		} else
			return null;
	}

	/**
	 * The value is URL-decoded as UTF-8, so "a%20b" becomes "a b", before
	 * CustomAuthenticator.verifyUsername is asked. An unverified name gives null.
	 */
	public static String getVerifiedUsername(HttpServletRequest request) {
		String username = null;

		try {
			if (null == request) {
				st_logger.error("Request is NULL.");
				return null;
			}

			// A missing parameter makes URLDecoder.decode throw NullPointerException, which the
			// catch below logs, so the method returns null.
			username = URLDecoder.decode(request.getParameter(Constants.username), "UTF-8");

			if (null == username) {
				st_logger.error("Incoming username is NULL.");
				return null;
			}

			if (!(new CustomAuthenticator()).verifyUsername(username)) {
				username = null;
			}

		} catch (Exception ex) {
			st_logger.error(ex.getMessage());
			st_logger.error(ex.getStackTrace());
		}

		return username;
	}

	/**
	 * Unlike getVerifiedUsername, there is no null-request check and no catch here, so a null
	 * request throws to the caller.
	 */
	public static String getVerifiedDataType(HttpServletRequest request) {
		String verifiedDataType = request.getParameter(Constants.payload);
		st_logger.debug(verifiedDataType);
		// Payload is split on '=' and the second segment is used, e.g. type=csv gives csv and
		// a=b=c gives b. A missing payload or '=' gives null, and the check below then rejects a
		// blank segment.
		verifiedDataType = (null == verifiedDataType || -1 == verifiedDataType.indexOf('=')) ? null : verifiedDataType.split("=", -1)[1];
		if (null == validateStringIsNotNULLNotEmpty(verifiedDataType))
			return null;

		return verifiedDataType;
	}

	/**
	 * The raw Payload value is returned, with no splitting or URL decoding, or null when it is
	 * blank.
	 */
	public static String getVerifiedPayload(HttpServletRequest request) {
		String verifiedPayload = request.getParameter(Constants.payload);
		st_logger.debug(verifiedPayload);
		if (null == validateStringIsNotNULLNotEmpty(verifiedPayload))
			return null;

		return verifiedPayload;
	}

	/**
	 * Reads the IV file and then the ciphertext file and passes them as a two-element list to
	 * AESEncryption.decrypt. Both paths go through validateFilePath; a rejected path becomes new
	 * File(null), which throws and is caught, so any failure yields null.
	 */
	public static String readPassword(String nature, String pathToTheKey, String pathToPasswordIVFile,
			String pathToPasswordCipherFile) {
		ArrayList<byte[]> objCipher = null;
		AESEncryption objEncryption = null;
		byte[] byarrPassword = null;
		ArrayList<Byte> byPassword = null;
		int iLoopCounter = 0;
		String decryptedPassword = null;
		InputStream isPassword = null;
		try {
			// Read the IV bytes
			objCipher = new ArrayList<byte[]>();
			isPassword = new BufferedInputStream(new FileInputStream(new File(validateFilePath(pathToPasswordIVFile))));
			byPassword = new ArrayList<Byte>();

			// iLoopCounter stays 0 in this loop, so it reads one byte at a time until available()
			// reports nothing left in the file.
			while (iLoopCounter < isPassword.available()) {
				byPassword.add((byte) isPassword.read());
			}

			byarrPassword = new byte[byPassword.size()];
			iLoopCounter = 0;

			while (iLoopCounter < byPassword.size()) {
				byarrPassword[iLoopCounter] = byPassword.get(iLoopCounter).byteValue();
				++iLoopCounter;
			}

			// The list order is fixed: index 0 is the IV and index 1 is the ciphertext, matching
			// what generatePassword writes.
			objCipher.add(byarrPassword);
			isPassword.close();

			// Read the password bytes
			isPassword = new BufferedInputStream(
					new FileInputStream(new File(validateFilePath(pathToPasswordCipherFile))));
			// The list is reused, so it is cleared to keep the IV bytes out of the ciphertext
			// array.
			byPassword.clear();
			iLoopCounter = 0;

			while (iLoopCounter < isPassword.available()) {
				byPassword.add((byte) isPassword.read());
			}

			byarrPassword = new byte[byPassword.size()];
			iLoopCounter = 0;

			while (iLoopCounter < byPassword.size()) {
				byarrPassword[iLoopCounter] = byPassword.get(iLoopCounter).byteValue();
				++iLoopCounter;
			}

			objCipher.add(byarrPassword);
			isPassword.close();

			// The same nature and key path used by generatePassword must be given, or decryption
			// of these bytes cannot succeed.
			objEncryption = AESEncryption.getInstance(nature, pathToTheKey);
			decryptedPassword = objEncryption.decrypt(nature, objCipher);
		} catch (FileNotFoundException fnfe) {
			st_logger.error(fnfe.getMessage(), fnfe);
		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);
		} finally {
			try {
				if (null != isPassword)
					isPassword.close();
			} catch (IOException e) {
				st_logger.error(e.getMessage(), e);
			}
		}

		return decryptedPassword;
	}

	/**
	 * Encrypts the password and writes element 0 of the result to the IV file and element 1 to the
	 * cipher file, the layout readPassword expects. Failures are only logged, so the caller gets
	 * no signal that the files were not written.
	 */
	public static void generatePassword(String nature, String password, String pathToTheKey,
			String pathToPasswordIVFile, String pathToPasswordCipherFile) {
		OutputStream osProperties = null;
		AESEncryption objEncryption = null;
		ArrayList<byte[]> objCipher = null;
		int iLoopCounter = 0;
		File fiIV = null, fiCipher = null;
		try {
			objEncryption = AESEncryption.getInstance(nature, pathToTheKey);
			objCipher = objEncryption.encrypt(nature, password);
			// Write the IV Bytes
			fiIV = Paths.get(pathToPasswordIVFile).normalize().toFile();
			if (!fiIV.exists())
				fiIV.createNewFile();
			// Opening a FileOutputStream truncates an existing file, so a shorter new IV leaves no
			// stale trailing bytes.
			osProperties = new BufferedOutputStream(new FileOutputStream(fiIV));
			iLoopCounter = 0;

			while (iLoopCounter < objCipher.get(0).length) {
				osProperties.write(objCipher.get(0)[iLoopCounter]);
				++iLoopCounter;
			}

			osProperties.close();
			// Write the Password bytes
			fiCipher = Paths.get(pathToPasswordCipherFile).normalize().toFile();
			if (!fiCipher.exists())
				fiCipher.createNewFile();
			osProperties = new BufferedOutputStream(new FileOutputStream(fiCipher));
			iLoopCounter = 0;

			while (iLoopCounter < objCipher.get(1).length) {
				osProperties.write(objCipher.get(1)[iLoopCounter]);
				++iLoopCounter;
			}

			osProperties.close();
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		} finally {
			try {
				if (null != osProperties)
					osProperties.close();
			} catch (IOException e) {
				st_logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs the command list directly, with no shell; the first element is the program. Only
	 * standard output is read, until end of stream, and then closed. Each line gets a trailing
	 * newline. Returns null on any exception.
	 */
	public static String getCommandOutput(List<String> listOfCommands) {
		Process process = null;
		ProcessBuilder processBuilder = null;
		BufferedReader output = null;
		String line = null, commandOutput = null;
		StringBuilder sb = null;
		try {
			processBuilder = new ProcessBuilder(listOfCommands);
			process = processBuilder.start();
			// Output is decoded with the platform default charset.
			output = new BufferedReader(new InputStreamReader(new BufferedInputStream(process.getInputStream())));
			sb = new StringBuilder();
			while ((line = output.readLine()) != null) {
				sb.append(line).append("\n");
			}
			commandOutput = sb.toString();
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
		} finally {
			try {
				if (null != output)
					output.close();
			} catch (IOException e) {
				st_logger.error(e.getMessage(), e);
			}
		}
		return commandOutput;
	}

	/**
	 * A file that can't be read ends the archive and is thrown to the caller, so nothing is taken
	 * for archived that isn't.
	 */
	public static void zipFiles(List<String> listOfFileNames, String ZIPFileName) throws IOException {
		byte[] bytes = null;
		ZipEntry entry = null;
		ZipOutputStream zos = null;
		try {
			// ZIPFileName is created or truncated; on failure the finally block closes it, leaving
			// a partial archive on disk.
			zos = new ZipOutputStream(new FileOutputStream(ZIPFileName), StandardCharsets.UTF_8);
			for (String filePath : listOfFileNames) {
				// For each file to be added to a Zip and then read it
				// into a byte array and write it on zip stream
				entry = new ZipEntry(Paths.get(filePath).normalize().getFileName().toString());
				zos.putNextEntry(entry);
				bytes = Files.readAllBytes(Paths.get(filePath).normalize());
				// write on the output stream
				zos.write(bytes, 0, bytes.length);
				// Close the entry
				zos.closeEntry();
			}
			zos.close();
		} catch (Exception ex) {
			st_logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			if (null != zos)
				zos.close();
		}
	}

	/**
	 * The target is the next time the local minute equals the minutes part of the UTC offset, plus
	 * a three-minute margin. Example: offset +05:30 gives 19800 % 3600 / 60 = 30. At 10:40 the
	 * candidate 10:00 + 30 = 10:30 is past, so the target is 11:30: about 50 minutes plus 3, i.e.
	 * 3,180,000 ms. With a whole-hour offset the target is the next full hour.
	 */
	public static long computeMillisecondsToStartOfNextHour() {
		int offsetFromUTC = 0;
		LocalDateTime nextHour = null;
		offsetFromUTC = Math
				.abs(ZonedDateTime.now().withZoneSameInstant(ZoneId.systemDefault()).getOffset().getTotalSeconds() % 3600
						/ 60);
		nextHour = LocalDateTime.now();
		nextHour = nextHour.truncatedTo(ChronoUnit.HOURS);
		nextHour = nextHour.plusMinutes(offsetFromUTC);
		if (LocalDateTime.now().isAfter(nextHour))
			nextHour = nextHour.plusHours(1);
		st_logger.info(LocalDateTime.now().until(nextHour, ChronoUnit.MILLIS));
		// The three minutes are added after the logged value, so the log shows the delay without
		// the margin.
		return (LocalDateTime.now().until(nextHour, ChronoUnit.MILLIS) + (3 * 60 * 1000));
	}

	/**
	 * One slot shared by all callers and threads; the last setErrorMessage call wins.
	 */
	public static String getErrorMessage() {
		return st_ErrorMessage;
	}

	public static void setErrorMessage(String errorMessage) {
		GenericUtilities.st_ErrorMessage = errorMessage;
	}

	/**
	 * A null start time means "now", and that time is also written to the agent configuration as
	 * SERVER_START_TIME. A non-null client zone is written as CLIENT_TIME_ZONE, while null falls
	 * back to the system zone. The pattern is looked up by the locale's language, e.g. "de". A
	 * missing key (null pattern) or a bad zone id throws, is caught, and gives null.
	 */
	public static String getLocalizedDisplayForDateTime(ZonedDateTime lastKnownServerStartTime,
			String clientTimeZone, Locale clientLocale) {
		ZonedDateTime local = null, remote = null;
		String strLocalizedDisplayForDateTime = null;

		try {
			// Both format tables are loaded together; the date-time table, loaded last, serves as
			// the loaded flag.
			if (null == st_DateTimeConfiguration) {
				loadProperties();
			}

			if (null == lastKnownServerStartTime) {
				local = ZonedDateTime.now();
				ApplicationContextLoaderListener.getAgentConfiguration().setProperty("SERVER_START_TIME",
						local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
			} else {
				local = lastKnownServerStartTime;
			}

			st_logger.debug("Effective Time :- " + local);
			if (null == clientTimeZone) {
				clientTimeZone = ZoneId.systemDefault().toString();
				st_logger.debug("Default Timezone Id :- " + clientTimeZone);
			} else {
				ApplicationContextLoaderListener.getAgentConfiguration().setProperty("CLIENT_TIME_ZONE", clientTimeZone);
			}

			// Convert TimeZone Base on Requested User from System
			// Default TimeZone
			remote = local.withZoneSameInstant(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of(clientTimeZone));

		
			strLocalizedDisplayForDateTime = remote.format(DateTimeFormatter
					.ofPattern((String) st_DateTimeConfiguration.getProperty(clientLocale.getLanguage())));
			// The full zone name in the client locale is appended after a space.
			strLocalizedDisplayForDateTime = strLocalizedDisplayForDateTime + " "
					+ remote.getZone().getDisplayName(TextStyle.FULL, clientLocale);

		} catch (Exception e) {
			strLocalizedDisplayForDateTime = null;
			st_logger.error(e.getMessage(), e);
		}

		return strLocalizedDisplayForDateTime;
	}

	/**
	 * lTime is epoch milliseconds. The pattern comes from DateFormats.properties under the given
	 * language key, and ICU uses currentLocale for month and day names. Any failure gives null.
	 */
	public static String getLocalizedDisplayForDate(long lTime, String currentLocaleBaseLanguage,
			Locale currentLocale) {
		String strLocalizedDisplayForDate = null;
		try {
			if (null == st_DateConfiguration) {
				loadProperties();
			}

			SimpleDateFormat sdfLocalizedDisplayICU = new SimpleDateFormat(
					(String) st_DateConfiguration.getProperty(currentLocaleBaseLanguage), currentLocale);
			strLocalizedDisplayForDate = sdfLocalizedDisplayICU
					.format(new java.util.Date(lTime));

		} catch (Exception e) {
			strLocalizedDisplayForDate = null;
			st_logger.error(e.getMessage(), e);
		}

		return strLocalizedDisplayForDate;
	}

	public static String getLocalizedDisplayForNumbers(Locale effectiveLocale, double dNumber) {
		DecimalFormat decimalFormat = null;
		String strLocalizedDisplayForNumber = null;

		try {
			// Uses ICU locale rules, e.g. 1234.5 gives "1,234.5" for Locale.US and "1.234,5" for
			// Locale.GERMANY. The default of three fraction digits turns 1.23456 into "1.235".
			decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance(effectiveLocale);
			strLocalizedDisplayForNumber = decimalFormat.format(dNumber);
		} catch (Exception e) {
			strLocalizedDisplayForNumber = null;
			st_logger.error(e.getMessage(), e);
		}

		return strLocalizedDisplayForNumber;
	}

	/**
	 * Loads both format tables as UTF-8. If ICLAGENT_HOME is unset, string concatenation makes the
	 * path begin with "null". If the second load fails, st_DateTimeConfiguration stays null, so
	 * the date-time formatter retries on its next call.
	 */
	private static void loadProperties() {
		try {
			Parameters params = new Parameters();
			String filePath = System.getProperty("ICLAGENT_HOME") + File.separator + "conf" + File.separator
					+ "DateFormats.properties";
			FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(
					PropertiesConfiguration.class).configure(params.properties()
							.setFile(Paths.get(filePath).normalize().toFile())
									.setEncoding("UTF-8"));

			st_DateConfiguration = builder.getConfiguration();

			params = new Parameters();
			filePath = System.getProperty("ICLAGENT_HOME") + File.separator + "conf" + File.separator
					+ "DateTimeFormats.properties";
			builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
					.configure(params.properties()
							.setFile(Paths.get(filePath).normalize().toFile())
									.setEncoding("UTF-8"));

			st_DateTimeConfiguration = builder.getConfiguration();

		} catch (Exception ex) {
			st_logger.error(ex.getMessage());
			st_logger.error(ex.getStackTrace());
		}
	}

	public static String getMimeType(byte[] data) throws Exception {
		// guessContentTypeFromStream needs mark/reset, which the buffered wrapper provides.
		// Unrecognized leading bytes give null, and null data throws NullPointerException.
		InputStream is = new BufferedInputStream(new ByteArrayInputStream(data));

		return URLConnection.guessContentTypeFromStream(is);

	}

	/**
	 * Accepts a path whose canonical form lies inside the directory two levels above
	 * ICLAGENT_HOME, or inside the parent of SERVER_INSTALLATION_LOCATION, compared by whole name
	 * components, so /opt/lks2 is not inside /opt/lks. Canonical form resolves ".." and symlinks
	 * first. The original string is returned unchanged; otherwise the result is
	 * null.
	 */
	public static String validateFilePath(String path) {

		// These lines run before the try block. ICLAGENT_HOME must be set and have two parent
		// levels, e.g. /opt/x/servers/agent gives /opt/x; otherwise the exception reaches the
		// caller.
		File agentHome = new File(GenericUtilities.st_AgentHomePath);
		File servers = agentHome.getParentFile();
		File installLoc = servers.getParentFile();

		if (null == path || path.trim().isEmpty()) {
			st_logger.error("Path is null or empty :" + path);
			return null;
		}

		try {
			File userPath = new File(path);
			st_logger.trace(userPath);
			st_logger.trace(installLoc);
			String lksInstallLocation = (String) ApplicationContextLoaderListener.getAgentConfiguration()
					.getProperty("SERVER_INSTALLATION_LOCATION");
			
		
			if (null != lksInstallLocation && !lksInstallLocation.isEmpty()) {
				// The allowed root is the parent of the configured location, e.g. /opt/lks/server
				// allows anything under /opt/lks.
				lksInstallLocation = Paths.get(lksInstallLocation).normalize().getParent().toFile().getCanonicalPath();
				st_logger.trace(lksInstallLocation);
			}
			if (userPath.getCanonicalFile().toPath().startsWith(installLoc.getCanonicalPath())) {
				return path;
			} else if (null != lksInstallLocation && userPath.getCanonicalFile().toPath().startsWith(lksInstallLocation)) {
				// path lies under the LKS installation
				return path;
			}
			st_logger.error("Path does not exist :" + path);

		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);

		}

		st_logger.error("Returning null after validating : " + path);
		return null;
	}

	public static Path validateFilePath(Path path) {
		// The same Path object is returned when accepted, else null.
		return null == validateFilePath(null == path ? null : path.toString()) ? null : path;
	}

	public static byte[] validateFileContent(byte[] licenseFileContent) {
		// Only null is rejected; a zero-length array is returned as is.
		if (null == licenseFileContent) {
			st_logger.error("File content is set to null or it is empty : " + licenseFileContent);
			return null;
		}
		return licenseFileContent;
	}

	/**
	 * The part before the first '-' is matched, case-sensitively, against a fixed list. On a match
	 * the whole input is returned unchanged, otherwise "en-us": "fr-CA" gives "fr-CA", while
	 * "nl-NL" and "EN" give "en-us". Null input throws.
	 */
	public static String validateLanguageCode(String strLanguageCode) {
		String strBaseLanguage = null;
		String strRegex = null;
		Matcher matcher = null;
		Pattern pattern = null;
		boolean bIsAMatchFound = false;
		if (-1 != strLanguageCode.indexOf('-')) {
			strBaseLanguage = strLanguageCode.substring(0, strLanguageCode.indexOf('-'));
		} else {
			strBaseLanguage = strLanguageCode;
		}
		strRegex = "^(ar|cs|da|de|en|es|fi|fr|he|iw|hu|it|ja|ko|pl|pt|ru|tr|zh)$";
		pattern = Pattern.compile(strRegex);
		matcher = pattern.matcher(strBaseLanguage);
		bIsAMatchFound = matcher.matches();
		if (!bIsAMatchFound) {
			strBaseLanguage = "en-us";
		} else {
			strBaseLanguage = strLanguageCode;
		}
		return strBaseLanguage;
	}

	/**
	 * Both tables map a language code to a pattern and stay null until loadProperties succeeds.
	 */
	private static Configuration st_DateConfiguration = null;
	private static Configuration st_DateTimeConfiguration = null;
	private static String st_ErrorMessage = null;
	/**
	 * Computed once at class initialization; if ICLAGENT_HOME is unset, the path begins with
	 * "null".
	 */
	public static final String st_PathToConvertedData = System.getProperty("ICLAGENT_HOME") + "/Data"
			+ "/Reporting" + "/Conversion";

	/**
	 * Read once at class load, so later changes to the system property are not seen.
	 */
	public static final String st_AgentHomePath = System.getProperty("ICLAGENT_HOME");

	private static final Logger st_logger = LogManager.getLogger(GenericUtilities.class);
}
