package com.ibm.icl.lks.licenses;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses license files into License entries. All maps are static, so state from earlier parser
 * instances and earlier runs carries into every later parse.
 */
public class LicenseFileParser
{	
	public LicenseFileParser(String host, String port)
	{
		this.host = host;
		this.port = port;
		initializeFeatureToProductMapping();
		initializeLicenseFileAndContentMap();
	}
	
	/**
	 * Runs only while the map is empty. A failure is logged and keeps whatever was loaded, and
	 * lookups then fall back to the feature name.
	 */
	private void initializeFeatureToProductMapping()
	{
		try
		{
			if (0 == mapFeatureProductNames.size())
			{
				st_logger.info("Initializing the Product to Feature mapping");
				Parameters params = new Parameters();
		
				String filePath = GenericUtilities.st_AgentHomePath + File.separator + "conf" + File.separator + "featureToProduct.properties";
				
				FileBasedConfigurationBuilder<FileBasedConfiguration> builder =
				    new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(params.properties()
				    														  .setFile(Paths.get(filePath).normalize().toFile())
				    														  .setEncoding("UTF-8"));
				Configuration config = builder.getConfiguration();
				
				String key;
				Iterator<String> iterator = config.getKeys();
				
				while(iterator.hasNext())
				{
					key = iterator.next();
					mapFeatureProductNames.put(key, (String)config.getProperty(key));
				}
			}	// if (0 == mapFeatureProductNames.size())
		}
		catch (Exception ex)
		{
			st_logger.error(ex.getMessage());
		}
	}	// private void initializeFeatureToProductMapping()
	
	/**
	 * Restores the contents saved by preserveLicenseFileContentsMap so that unchanged files are
	 * skipped. It does nothing once the map holds entries or when no saved file exists.
	 */
	public static void initializeLicenseFileAndContentMap()
	{
		if (0 != mapLicenseFileAndItsContents.size())
		{
			return;
		}

		try
		{
			if (Files.exists(Paths.get(GenericUtilities.st_PathToConvertedData + "/MappedLicenseFileContents.json").normalize()))
			{
				st_logger.info("Initializing the License Files' paths and their contents map");
				
				mapLicenseFileAndItsContents = new ObjectMapper().readValue(Paths.get(GenericUtilities.st_PathToConvertedData + 
									                                        "/MappedLicenseFileContents.json").normalize().toFile(),
						                                                    new TypeReference<Map<String, String>>(){});
				
				// enrich with log statements
				mapLicenseFileAndItsContents.forEach((k, v) -> st_logger.trace(k + "===" +v));
			}
		}
		catch (Exception ex)
		{
			st_logger.error(ex.getMessage(), ex);
		}
	}	// public static void initializeLicenseFileAndContentMap()

	public void parse(String pathToLicenseFile)
	{
		List<String> licenseLines = loadLicenseFileLines(pathToLicenseFile);
		
		// Null only means the content is unchanged. A read failure returns an empty list instead,
		// which leaves every entry of this file not in use.
		if (null == licenseLines)
		{
			LicenseManager.setLicenseStatus(false);
			return;
		}
		
		// Entries are tagged with the bare file name, while stored contents are keyed by the full
		// path as passed.
		String licenseFileName = GenericUtilities.validateFilePath(Paths.get(pathToLicenseFile)).normalize().toFile().getName();

		// Mark all entries pertaining to this file as not in use.
		markDefinitionsNotInUse(licenseFileName);
		
		st_logger.trace(mapUniqueLicenses);
		
		Map<String, License> mapNewUniqueLicenses = new HashMap<String, License>();
		for(String line : licenseLines)
		{
			processLine(mapNewUniqueLicenses, line, licenseFileName);
		}	// for(String line : licenseLines)
		
		// This runs after all lines so that repeated definitions are already summed before they
		// are compared with the known entries.
		purgeInformation(mapNewUniqueLicenses);
		
		LicenseManager.setLicenseStatus(true);

		st_logger.trace(mapUniqueLicenses);

		st_logger.trace("Completed parsing the file :- " + pathToLicenseFile);
	}

	/**
	 * Returns null when the trimmed content equals the content stored for this path. Otherwise the
	 * content is recorded before parsing, so a second call with it returns null even if parsing
	 * failed.
	 */
	private List<String> loadLicenseFileLines(String pathToLicenseFile)
	{
		List<String> licenseLines = new ArrayList<String>();
		
		try
		{
			String fileContent = null;
			fileContent = new String(Files.readAllBytes(GenericUtilities.validateFilePath(Paths.get(pathToLicenseFile))), StandardCharsets.UTF_8);
			
			fileContent = fileContent.trim();
			st_logger.trace(fileContent);
			
			String preservedFileContent = mapLicenseFileAndItsContents.get(pathToLicenseFile);
			if ((null != preservedFileContent)	&& (fileContent.equals(preservedFileContent)))
			{
				st_logger.info("License file unchanged");
				st_logger.info(pathToLicenseFile);
				return null;
			}
			else
			{
				mapLicenseFileAndItsContents.put(pathToLicenseFile, fileContent);
			}
			
			List<String> listOfLines = null;
			
			// 01. As the file might not have the fields in new lines, introduce ======
			//     before PACKAGE, COMPONENTS & INCREMENT, preserving them
			fileContent = fileContent.replaceAll("PACKAGE", "======PACKAGE");
			fileContent = fileContent.replaceAll("COMPONENTS", "======COMPONENTS");
			fileContent = fileContent.replaceAll("INCREMENT", "======INCREMENT");
			// 02. Split the input all using ======
			listOfLines = new ArrayList<String>(Arrays.asList(fileContent.split("======")));
			// 03. Filter the derived list to pick up only lines with definition of licenses
			listOfLines = listOfLines.stream().filter(line -> isLicenseDefinition(line)).collect(Collectors.toList());
			// 04. Filter the list one more time to skip empty lines
			licenseLines = listOfLines.stream().filter(line -> !line.isEmpty()).collect(Collectors.toList());
		}
		catch (Exception ex)
		{
			st_logger.error(ex.getMessage());
			st_logger.error(ex.getStackTrace()[0].toString());
		}

		return licenseLines;
	}	// private List<String> loadLicenseFileLines(String pathToLicenseFile)

	// 05. The license definitions would be the ones that do NOT BEGIN with any of the following words
	// #
	// VENDOR
	// SERVER
	// USE_SERVER
	// PACKAGE
	// COMPONENTS
	private boolean isLicenseDefinition(String item)
	{
		for(String listItem : listItemsForSkippedLines)
		{
			if(item.startsWith(listItem))
			{
				return false;
			}
		}	// for(String listItem : listItemsForSkippedLines)

		return true;
	}	// private boolean isLicenseDefinition(String item)

	private void processLine(Map<String, License> mapNewUniqueLicenses, String line, String licenseFileName)
	{
		// 06. Replace all occurrences of consecutive triplets of equal signs with empty character
		line = line.replaceAll("===", "");

		// 07. Replace all occurrences of single backslash with empty character
		line = line.replaceAll("\\\\", "");

		st_logger.trace(line);

		// 09. Continue with the processing
		try
		{
			// Fields are found by position after splitting on single spaces: keyword, feature,
			// daemon, version, expiry, quantity. A doubled space yields an empty token and shifts
			// them. A short line throws and is skipped by the handler below.
			String [] listOfTokens = line.split(" ");
			String feature = listOfTokens[1].trim();
			String daemon = listOfTokens[2].trim();
			String version = listOfTokens[3].trim();
			String expiryDate = listOfTokens[4].trim();
			String quantity = listOfTokens[5].trim();
			
			// 10. Look up the product mapped to the feature, falling back to the feature itself
			String product = mapFeatureProductNames.get(feature);
			
			if(null == product)
			{
				product = feature;
			}

			// This feature's line is never recorded. Its mapping value serves as the '#'-separated
			// product list in addELMProducts.
			if(feature.equals("JazzToken"))
			{
				return;
			}			

			// 10.01. Handle absence of quantity information appropriately.
			int noOfLicenses = 0;
			// "uncounted" counts as 0. Any other non-numeric quantity throws and the line is
			// skipped.
			if (!quantity.equals("uncounted"))
			{
				noOfLicenses = Integer.parseInt(quantity);
			}
			
			// Special cases involving multiple products sharing a common feature
			if(feature.equals("rhapsody_lang_pack"))
			{
				mapFeatureProductNames.put("dev_ed", "rhapsody_lang_pack");
				mapFeatureProductNames.put("Rhapsody_C", "rhapsody_lang_pack");
				mapFeatureProductNames.put("Rhapsody_Java", "rhapsody_lang_pack");
			}
			else if (feature.equals("ADALangPack"))
			{
				mapFeatureProductNames.put("dev_ed", "ADALangPack");
				mapFeatureProductNames.put("Rhapsody_C", "ADALangPack");
				mapFeatureProductNames.put("Rhapsody_Java", "ADALangPack");
			}
			else if(feature.equals("ibmrtw"))
			{
				mapFeatureProductNames.put("ibmrit", "ibmrtw");
				mapFeatureProductNames.put("ibmrpt_pvu", "ibmrtw");
				mapFeatureProductNames.put("ibmrtw_ec", "ibmrtw");
			}

			// the following segment is added to handle the issued data
			String dateOfIssue = null;
			
			int indexOfDateOfIssue = line.indexOf("ISSUED=");
			
			if (0 <= indexOfDateOfIssue)
			{
				// The offset 7 is the length of "ISSUED=". Example: "ISSUED=12-jan-2020 SN=1"
				// gives "12-jan-2020".
				dateOfIssue = line.substring(indexOfDateOfIssue + 7).trim();
				if (-1 < dateOfIssue.indexOf(' '))
				{
					dateOfIssue = dateOfIssue.substring(0,dateOfIssue.indexOf(' '));
				}
				st_logger.trace(dateOfIssue);
			}
			
			// Extract Vendor String, if provided in license file.
			String vendorString = null;
			int vendor_str_index = line.indexOf("VENDOR_STRING=");
			if(vendor_str_index > -1)
			{
				String subStr = line.substring(vendor_str_index + "VENDOR_STRING=".length());
				if(subStr.startsWith("\""))
				{
					// A quoted value runs to the next quote and may contain spaces. An unquoted
					// value ends at the next space.
					vendorString = subStr.split("\"")[1];
				}
				else
				{
					vendorString = subStr.split(" ")[0];
				}
				vendorString = vendorString.trim();
				st_logger.trace(vendorString);
			}
			
			// Extract the token cost from the Vendor string (derived token support)
			int tokenCost = -1; // Start with invalid value for token cost
			// Example: ":t,TLSTOK,0,1.0,3:uncounted" splits to five parts, the fifth is
			// "3:uncounted", and the cost is 3. A feature renamed here never equals the plain name
			// checked at STEP 2.
			if(vendorString != null && vendorString.contains(":t,TLSTOK"))
			{
				feature = "TLSTOK_" + feature; // Mark the feature as token based
				String tokenStr = vendorString.substring(vendorString.indexOf(":t,TLSTOK"));
				//Example substring:= ":t,TLSTOK,0,1.0,3:uncounted"
				String[] components = tokenStr.split(","); // 3:uncounted
				String cost = components[4].split(":")[0]; // separate token cost
				tokenCost = Integer.parseInt(cost.trim());
			}	// if(vendorString != null && vendorString.contains(":t,TLSTOK"))
			
			// Matching is case-insensitive, so "dec" and "DEC" both parse. "dd" needs two digits,
			// so "1-jan-2025" fails and the line is skipped.
			DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
			builder.parseCaseInsensitive();
			builder.appendPattern("dd-MMM-yyyy");
			DateTimeFormatter dateFormatter = builder.toFormatter();
			dateFormatter = dateFormatter.withLocale(new Locale(Locale.getDefault().getISO3Language(), Locale.getDefault().getISO3Country(), Locale.getDefault().getVariant()));

			// convert the dd-MMM-yyyy into yyyy-MM-dd
			if (!expiryDate.equals("permanent"))
			{
				LocalDate dtExpiryDate = LocalDate.parse(expiryDate, dateFormatter);
				// Example: "31-dec-2025" becomes "2025-12-31-00-00-00".
				expiryDate = DateTimeFormatter.ofPattern("yyyy-MM-dd-00-00-00").format(dtExpiryDate);
			}
			// somewhere in the future... (31-Dec-3000) as this date is guaranteed not to occur in real world
			else
			{
				LocalDate dtExpiryDate = LocalDate.parse("31-dec-3000", dateFormatter);
				expiryDate = DateTimeFormatter.ofPattern("yyyy-MM-dd-00-00-00").format(dtExpiryDate);
			}

			LocalDate dtIssueDate = null;
			
			if (null != dateOfIssue)
			{
				dtIssueDate = LocalDate.parse(dateOfIssue, dateFormatter);
			}
			else
			{
				// Without ISSUED=, the key, and so the entry's identity, depends on the day the
				// file is parsed.
				dtIssueDate = LocalDate.now();
			}
			
			// yyyy-MM-dd-00-00-00
			dateOfIssue = DateTimeFormatter.ofPattern("yyyy-MM-dd-00-00-00").format(dtIssueDate);

			// Create a license entry
			StringBuffer key = new StringBuffer();
			// Example key:
			// "f===1.0===2025-12-31-00-00-00===2024-01-15-00-00-00===5===-1===lic.dat". The same
			// field order is used when keys are rebuilt in addELMProducts and purgeInformation.
			key.append(feature).append("===").append(version).append("===").append(expiryDate).append("===").append(dateOfIssue).append("===")
			   .append(quantity).append("===").append(tokenCost).append("===").append(licenseFileName);
			
			// Identical definition lines from the same file merge into one entry with summed
			// quantity.
			License license = mapNewUniqueLicenses.get(key.toString());
			if (null == license)
			{
			    license = new License(feature, product, daemon, version, expiryDate, noOfLicenses, dateOfIssue, tokenCost, licenseFileName, host, port, true, true);
				st_logger.trace("This is a new license definition.");
			}
			else
			{
				st_logger.trace("The current definition is already present.");			//  A license for this feature exists for the definition
				st_logger.trace(license);
				license.setQuantity(license.getQuantity() + noOfLicenses);
			}
			
			st_logger.trace(license);
			
			// STEP 1 :- Record this license in mapNewUniqueLicenses
			mapNewUniqueLicenses.put(key.toString(), license);
			
			// STEP 2 :- Generate ELMTokens for the TLSTOK
			if(feature.equals("TLSTOK"))
			{
				addELMProducts(license, quantity, mapNewUniqueLicenses);
			}
		}
		catch(Exception e)
		{
			st_logger.error(e.getMessage(), e);
		}
	}	//	private void processLine(Map<String, License> mapNewUniqueLicenses, String line, String licenseFileName)
	
	/**
	 * Adds one derived entry per '#'-separated product, copying the token license's fields with
	 * token cost 1. The key holds the quantity as written on the line, as the token license's own
	 * key does, so a repeated line replaces the derived entries with the summed quantity. Without a
	 * mapping entry, split throws after the token entry is already recorded.
	 */
	private void addELMProducts(License tokens, String quantity, Map<String, License> mapNewUniqueLicenses)
	{
		String elmProductList = mapFeatureProductNames.get("JazzToken");
		
		//ELMPowerUserTokenEntitlements##ELMAuthorTokenEntitlements###ELMViewerTokenEntitlements
		String [] listOfELMProducts = elmProductList.split("#");
		for (String product : listOfELMProducts)
		{
			//TLS JazzTokens - Derived tokens for Installation
			License license = new License("TLSTOK_" + product, product, tokens.getDaemon(), tokens.getVersion(), 
										  tokens.getDateOfExpiry(), tokens.getQuantity(), tokens.getDateOfIssue(), 1,
										  tokens.getLicenseFileName(), tokens.getServerHost(), tokens.getServerPort(), true, true);

			StringBuffer key = new StringBuffer();
			key.append(license.getFeature()).append("===").append(license.getVersion()).append("===")
			   .append(license.getDateOfExpiry()).append("===").append(license.getDateOfIssue()).append("===")
			   .append(quantity).append("===").append(license.getTokenCost()).append("===")
			   .append(license.getLicenseFileName());
			
			mapNewUniqueLicenses.put(key.toString(), license);
		}
	}	// private void addELMProducts(License tokens, Map<String, License> mapNewUniqueLicenses)

	/**
	 * Nothing is removed here. Unknown keys are added, and known entries are marked in use again.
	 */
	private void purgeInformation(Map<String, License> mapNewUniqueLicenses)
	{
		// STEP 1 :- Check if this license is already present in mapUniqueLicenses, which will have all the known licenses
		// This check will figure all the licenses previously found that are now found to be deleted!
		Iterator<Map.Entry<String, License>> mapIterator = mapNewUniqueLicenses.entrySet().iterator();
		while(mapIterator.hasNext())
		{
			License newLicense = mapIterator.next().getValue();
			StringBuffer key = new StringBuffer();
			key.append(newLicense.getFeature()).append("===").append(newLicense.getVersion()).append("===")
			   .append(newLicense.getDateOfExpiry()).append("===").append(newLicense.getDateOfIssue()).append("===")
			   .append(newLicense.getQuantity()).append("===").append(newLicense.getTokenCost()).append("===")
			   .append(newLicense.getLicenseFileName());

			License existingLicense = mapUniqueLicenses.get(key.toString());
			if (null == existingLicense)		// key is not present
			{
				mapUniqueLicenses.put(key.toString(), newLicense);
			}
			else
			{
				existingLicense.setIsInUse(true);
				st_logger.trace(existingLicense);
			}
		}
	}	// private void purgeInformation(Map<String, License> mapNewUniqueLicenses)

	/**
	 * Returns the live shared map, not a copy.
	 */
	public static Map<String, License> getUniqueLicenses()
	{
		return mapUniqueLicenses;
	}	// public static Map<String, License> getUniqueLicenses()

	/**
	 * Maps obtained earlier from getUniqueLicenses keep pointing at the old, now cleared instance.
	 */
	public static void resetUniqueLicenses()
	{
		mapUniqueLicenses.clear();
		mapUniqueLicenses = new HashMap<String, License>();
	}	// 	public static void resetUniqueLicenses()
	
	/**
	 * Saved entries overwrite entries with equal keys.
	 */
	public static void setUniqueLicenses(Map<String, License> mapSavedUniqueLicenses)
	{
		mapUniqueLicenses.putAll(mapSavedUniqueLicenses);
	}	// public static void setUniqueLicenses(Map<String, License> mapSavedUniqueLicenses)
	
	public void markDefinitionsNotInUse(String licenseFileName)
	{
		Iterator<Map.Entry<String, License>> mapIterator = mapUniqueLicenses.entrySet().iterator();
		while(mapIterator.hasNext())
		{
			License currentLicense = mapIterator.next().getValue();
			// Matches the bare file name and also clears the new flag.
			if (currentLicense.getLicenseFileName().equals(licenseFileName))
			{
				currentLicense.setIsInUse(false);
				currentLicense.setIsNew(false);
			}
		}

	}	// 	public void markDefinitionsNotInUse(String licenseFileName)
	
	/**
	 * This method is used to mark all the existing feature definitions as old.
	 */
	public static void markLicensesAsOld()
	{
		Iterator<Map.Entry<String, License>> mapIterator = mapUniqueLicenses.entrySet().iterator();
		while(mapIterator.hasNext())
		{
			mapIterator.next().getValue().setIsNew(false);
		}
	}	// public static void markLicensesAsOld()

	public static void preserveLicenseFileContentsMap() throws Exception
	{
		ApplicationContextLoaderListener.getObjectMapper().writeValue(Paths.get(GenericUtilities.st_AgentHomePath + 
				                                                                "/Data/Reporting/Conversion/MappedLicenseFileContents.json").normalize().toFile(), 
																										mapLicenseFileAndItsContents);
	}

	/**
	 * After this, every file is treated as changed on its next parse.
	 */
	public static void clearLicenseFileMapping()
	{
		mapLicenseFileAndItsContents.clear();
	}	//public static void clearLicenseFileMapping()
	
	private String host = null;
	private String port = null;

	/**
	 * The trailing spaces mean "VENDOR" and "SERVER" match only as whole words.
	 */
	private static final ArrayList<String> listItemsForSkippedLines = new ArrayList<String>(Arrays.asList(new String[] {"#", "VENDOR ", "SERVER ", "USE_SERVER", "PACKAGE", "COMPONENTS"}));

	private static Map<String, String> mapFeatureProductNames = new HashMap<String, String>();
	
	// 1) specific information about all known feature definitions
	private static Map<String, License> mapUniqueLicenses = new HashMap<String, License>();
	
	// 2) just the contents of all the license files that have been ever parsed
	private static Map<String, String> mapLicenseFileAndItsContents  = new HashMap<String, String>();
	
	private static final Logger st_logger = LogManager.getLogger(LicenseFileParser.class);
}	// public class LicenseFileParser
