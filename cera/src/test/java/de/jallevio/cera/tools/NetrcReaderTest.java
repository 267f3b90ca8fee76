/*
 * Checks how NetrcReader turns a netrc file into per-machine credentials and fails on a missing
 * file.
 */
package de.jallevio.cera.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetrcReaderTest {

	@Test
	void readsEntriesInMachineLoginPasswordOrderAndTheLastOfAMachineWins(@TempDir Path dir) throws Exception {
		// The first entry puts password before login and both getters return null for it; for cera
		// the later, multi-line entry overrides the earlier one.
		Path netrc = Files.writeString(dir.resolve("netrc"),
			"machine other password secret login bob\n"
			+ "machine cera login old password first\n"
			+ "machine cera\n  login ada\n  password lovelace\n");
		NetrcReader reader = new NetrcReader(netrc.toString());
		assertNull(reader.getUsername("other"));
		assertNull(reader.getPassword("other"));
		assertEquals("ada", reader.getUsername("cera"));
		assertEquals("lovelace", reader.getPassword("cera"));
	}

	@Test
	void missingFileThrows(@TempDir Path dir) {
		// The constructor itself throws when the file does not exist.
		assertThrows(FileNotFoundException.class, () -> new NetrcReader(dir.resolve("missing").toString()));
	}
}
