/*
 * Starts an agent and seeds its Conversion and LMSTAT folders with files. It then runs DataPruner
 * once, directly, and checks which files remain and which went into the day's zip archive. Dates
 * are taken in UTC to match the day names the test expects in the file and archive names.
 */
package com.ibm.icl.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.icl.TestAgent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class DataPrunerTest {

	@Test
	void prunesTheNextChunksAndArchivesYesterdaysLmstatOutput() throws Exception {
		TestAgent.start("LKS");
		Path conversion = TestAgent.HOME.resolve("Data/Reporting/Conversion");
		Path lmstat = TestAgent.HOME.resolve("Data/Reporting/LMSTAT");
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
		String yesterday = now.minusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
		String today = now.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
		// There are three UserHost chunks and one chunk each of three other kinds.
		for (String file : Arrays.asList("UserHost_0.json", "UserHost_1.json", "UserHost_10.json", "Activities_0.json", "PeakUsage_0.json", "Denials_0.json")) {
			Files.write(conversion.resolve(file), "[]".getBytes());
		}
		// Two minute files from yesterday, one hourly file from yesterday and one minute file from
		// today.
		for (String file : Arrays.asList(yesterday + " 10-01.txt", yesterday + " 10-02.txt", yesterday + " 11-00.json", today + " 00-01.txt")) {
			Files.write(lmstat.resolve(file), "\"lmstat\"".getBytes());
		}

		// run is called synchronously, so its effects can be checked right after it returns.
		new DataPruner().run();

		// The counters stand at 0, the number of the next chunk of each kind
		assertEquals(Arrays.asList("DefunctActivities.json", "Denials_0.json", "UserHost_1.json", "UserHost_10.json"), list(conversion.toFile()));
		// Only yesterday's minute files leave the folder. The hourly file and today's file stay,
		// and an Archives folder is created.
		assertEquals(Arrays.asList(yesterday + " 11-00.json", today + " 00-01.txt", "Archives"), list(lmstat.toFile()));
		List<String> archived = new ArrayList<>();
		// The archive is named by the day its files belong to.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(lmstat.resolve("Archives/" + yesterday + ".zip")))) {
			for (ZipEntry entry = zip.getNextEntry(); null != entry; entry = zip.getNextEntry()) {
				archived.add(entry.getName());
			}
		}
		// Entry order in the zip is not relied on, so the names are sorted before the comparison.
		archived.sort(null);
		assertEquals(Arrays.asList(yesterday + " 10-01.txt", yesterday + " 10-02.txt"), archived);
	}

	/**
	 * File.list gives no fixed order, so the names are sorted to compare them with a list.
	 */
	static List<String> list(File folder) {
		List<String> names = new ArrayList<>(Arrays.asList(folder.list()));
		names.sort(null);
		return names;
	}
}
