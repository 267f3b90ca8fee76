/*
 * Runs the client's command-line jobs end to end, each as a separate Java process, and checks exit
 * codes and printed text. One server per test class is started in startServer over a temporary
 * datasets folder and users file and is shared by every test, while each test gets a fresh home
 * folder. command builds the Java invocation, run feeds standard input from a file, captures both
 * outputs and waits, and jblob, login and download add their options on top of these two.
 * Subclasses supply only the expected version line.
 */
package de.jallevio.cera.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallevio.cera.stubs.ArchiveServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that both jblob clients offer. Each runs the client as users do, as its own java
 * process with its own home folder, against the archive stand-in of stubs/ on a free port.
 * Each client's module runs them through a subclass, with its own JblobClient on the class path.
 */
abstract class ClientJobs {

	/**
	 * Exit code, standard output and standard error of one finished client process.
	 */
	record Run(int rc, String out, String err) {}

	static ArchiveServer server;

	/**
	 * JUnit gives each test a new folder, so a session stored by one test under .jblob does not
	 * reach another.
	 */
	@TempDir
	Path home;

	/** What the client's --version prints. */
	abstract String versionLine();

	@BeforeAll
	static void startServer(@TempDir Path dir) throws Exception {
		// TEMP holds five one-line records, so rmin 2 with rmax 4 selects t2 to t4; PRECIP sits in
		// the tape subfolder.
		Files.createDirectories(dir.resolve("datasets/tape"));
		Files.write(dir.resolve("datasets/TEMP"), List.of("t1", "t2", "t3", "t4", "t5"));
		Files.write(dir.resolve("datasets/tape/PRECIP"), List.of("p1", "p2", "p3"));
		Files.writeString(dir.resolve("users"), "ada lovelace\n");
		// Tests never assume a port and reach the server only through baseUrl().
		server = new ArchiveServer(0, dir.resolve("datasets"), dir.resolve("users"));
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	List<String> command(String... args) {
		// The test JVM's own java binary and class path let the child find the client class;
		// user.home points it at this test's home, where its session file lives.
		List<String> command = new ArrayList<>(List.of(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), JblobClient.class.getName()));
		command.addAll(List.of(args));
		return command;
	}

	Run run(String input, List<String> command) throws Exception {
		// Input and output go through files rather than pipes, so a large output cannot fill a
		// pipe buffer and stall the child while waitFor blocks.
		Path in = Files.writeString(Files.createTempFile(home, "run", ".in"), input);
		Path out = Files.createTempFile(home, "run", ".out");
		Path err = Files.createTempFile(home, "run", ".err");
		Process process = new ProcessBuilder(command).directory(home.toFile())
			.redirectInput(in.toFile()).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		// waitFor returns false on timeout, failing here; exitValue would otherwise throw for a
		// process still running.
		assertTrue(process.waitFor(3, TimeUnit.MINUTES), "the client did not end");
		return new Run(process.exitValue(), Files.readString(out), Files.readString(err));
	}

	Run jblob(String... args) throws Exception {
		return run("", command(args));
	}

	/** Logs in as ada: the client reads from the console, so it gets a terminal from script(1). */
	Run login(String password) throws Exception {
		// script -c hands one command string to a shell, so each argument is wrapped in single
		// quotes to keep it a single word.
		String command = command("--server", server.baseUrl(), "--login").stream()
			.map(arg -> "'" + arg + "'").collect(Collectors.joining(" "));
		// The lines answer the prompts in order: account type, user name, password; the WDCC
		// answer is what --info later reports as the account.
		return run("WDCC\nada\n" + password + "\n", List.of("script", "-qec", command, "/dev/null"));
	}

	Run download(String... args) throws Exception {
		// The entry for machine cera carries the same user and password as the server's users
		// file, so downloads authenticate without a stored session.
		Files.writeString(home.resolve("netrc"), "machine cera login ada password lovelace\n");
		List<String> command = new ArrayList<>(List.of("--server", server.baseUrl(), "--config", "netrc"));
		command.addAll(List.of(args));
		return jblob(command.toArray(new String[0]));
	}

	/**
	 * Refusals exit with 1 and print to standard output, unlike an unknown dataset, which exits
	 * with 90 on standard error.
	 */
	void assertRefused(String message, String... args) throws Exception {
		Run run = jblob(args);
		assertEquals(1, run.rc(), run.out());
		assertTrue(run.out().contains(message), run.out());
	}

	@Test
	void help() throws Exception {
		Run run = jblob("--help");
		assertEquals(0, run.rc());
		assertTrue(run.out().startsWith("USAGE: jblob --dataset <acronym> [options]"), run.out());
	}

	@Test
	void version() throws Exception {
		Run run = jblob("--version");
		assertEquals(0, run.rc());
		assertEquals(versionLine() + "\n", run.out());
	}

	@Test
	void infoShowsTheStoredSession() throws Exception {
		assertEquals("You are not logged in, use 'jblob --login' to login\n", jblob("--info").out());
		Files.createDirectories(home.resolve(".jblob"));
		// A hand-written session file is enough for --info, whose authType shows up as the account
		// kind.
		Files.writeString(home.resolve(".jblob/config.json"),
			"{\"user\":\"ada\",\"authType\":\"DKRZ\",\"expireDate\":\"2030-01-01 00:00:00\",\"sessionKey\":\"k\"}");
		assertEquals("Logged in as ada (DKRZ account), session valid until 2030-01-01 00:00:00\n", jblob("--info").out());
	}

	@Test
	void commandLineChecks() throws Exception {
		assertRefused("ERROR: Option --dir requires a value", "--dir");
		assertRefused("ERROR: Unknown option: 'dataset'", "dataset", "TEMP");
		assertRefused("ERROR: Invalid value 'high' for option '--debug'", "--debug", "high");
		assertRefused("ERROR: You are not logged in, please run 'jblob --login' first.", "--dataset", "TEMP");
		assertRefused("ERROR: Config file not found 'missing'", "--config", "missing", "--dataset", "TEMP");
		Files.writeString(home.resolve("other"), "machine other login ada password lovelace\n");
		assertRefused("ERROR: Cannot read username/password from 'other'", "--config", "other", "--dataset", "TEMP");
	}

	@Test
	void login() throws Exception {
		Run wrong = login("wrong");
		assertEquals(1, wrong.rc(), wrong.out());
		assertTrue(wrong.out().contains("ERROR: Login failed"), wrong.out());
		// A failed login must leave no session file behind.
		assertFalse(Files.exists(home.resolve(".jblob/config.json")));

		Run right = login("lovelace");
		assertEquals(0, right.rc(), right.out());
		assertTrue(jblob("--info").out().startsWith("Logged in as ada (WDCC account), session valid until "));
	}

	@Test
	void downloadWithTheStoredSessionIntoDir() throws Exception {
		// The download below passes no credentials, so it only succeeds through the session this
		// login stored in home.
		assertEquals(0, login("lovelace").rc());
		Files.createDirectory(home.resolve("data"));
		Run run = jblob("--server", server.baseUrl(), "--dataset", "TEMP", "--rmin", "2", "--rmax", "4", "--dir", "data");
		assertEquals(0, run.rc(), run.err());
		assertEquals(List.of("t2", "t3", "t4"), Files.readAllLines(home.resolve("data/TEMP")));
	}

	@Test
	void downloadWithNetrcToStdout() throws Exception {
		// A file name of "-" sends the records to standard output.
		Run run = download("--dataset", "TEMP", "--file", "-");
		assertEquals(0, run.rc(), run.err());
		assertEquals("t1\nt2\nt3\nt4\nt5\n", run.out());
	}

	@Test
	void feedbackOfTheTransfer() throws Exception {
		// An rmax past the fifth record only warns and still exits with 0; the warning appears in
		// standard output.
		Run warning = download("--dataset", "TEMP", "--rmax", "9", "--debug", "1");
		assertEquals(0, warning.rc(), warning.err());
		assertTrue(warning.out().contains("The server logged 1 warning during data transfer:\n"
			+ "WARNING: rmax 9 lies past the last record 5"), warning.out());

		// An rmin past the end is an error with exit code 1.
		Run error = download("--dataset", "TEMP", "--rmin", "7", "--file", "none");
		assertEquals(1, error.rc());
		assertTrue(error.out().contains("ERROR: rmin 7 lies past the last record 5"), error.out());
	}

	/** A proxy on this machine sees what travels to the default server: only a tunnel for TLS. */
	@Test
	void theDefaultServerIsReachedOverTls() throws Exception {
		// setSoTimeout makes accept throw after 60 seconds if the client never connects.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			proxy.setSoTimeout(60000);
			Files.writeString(home.resolve("netrc"), "machine cera login ada password lovelace\n");
			String at = "proxyHost=" + proxy.getInetAddress().getHostAddress(), port = "proxyPort=" + proxy.getLocalPort();
			List<String> command = command("--config", "netrc", "--dataset", "TEMP");
			// Inserted right after the java binary, these become JVM system properties, not client
			// options; without --server the client uses its default.
			command.addAll(1, List.of("-Dhttp." + at, "-Dhttp." + port, "-Dhttps." + at, "-Dhttps." + port));
			Process client = new ProcessBuilder(command).directory(home.toFile()).start();
			try (Socket connection = proxy.accept()) {
				String request = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				// A CONNECT to port 443 means the client asked for a TLS tunnel; the proxy never
				// answers, so the client is destroyed after the first line.
				assertTrue(request.matches("CONNECT [a-z.-]+:443 HTTP/1.1"), request);
			} finally {
				client.destroy();
			}
		}
	}

	@Test
	void unknownDataset() throws Exception {
		Run run = download("--dataset", "NONE");
		assertEquals(90, run.rc());
		assertTrue(run.err().contains("ERROR: Unknown dataset 'NONE'"), run.err());
	}
}
