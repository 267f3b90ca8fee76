/*
 * Subclass of ClientJobs whose only override returns a fixed client version line.
 */
package de.jallevio.cera.application;

class JblobClientTest extends ClientJobs {

    @Override
    String versionLine() {
        return "jblob client V4.1.0, 2023-11-22";
    }
}
