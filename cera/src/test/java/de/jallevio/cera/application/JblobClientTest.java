/*
 * Runs the shared client jobs against this module's client, adding checks that an invalid server
 * URL is refused and a tape dataset arrives in full.
 */
package de.jallevio.cera.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JblobClientTest extends ClientJobs {

	@Override
	String versionLine() {
		return "jblob client V4.2.2, 2026-09-08";
	}

	@Test
	void badServerUrl() throws Exception {
		assertRefused("ERROR: 'nowhere' is not a valid URL", "--server", "nowhere", "--dataset", "TEMP");
	}

	@Test
	void datasetOnTapeArrivesThroughTheWait() throws Exception {
		Run run = download("--dataset", "PRECIP", "--file", "-");
		assertEquals(0, run.rc(), run.err());
		assertEquals("p1\np2\np3\n", run.out());
	}
}
