package com.evlevia.homecontrol;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A daemon or maintenance command run as a user runs it: ServerApplication in its own process and
 * working directory, against the MariaDB that scripts/start-mariadb.sh starts.
 */
public class TestDaemon implements AutoCloseable {
	public static final Path PROJECT = Paths.get("").toAbsolutePath();
	public static final Path STUB_LOG = Paths.get("/tmp/homecontrol-stubs.log");
	public final Path dir;
	public final int port;
	/** The network namespace the daemon runs in, or null for this machine's. */
	public String netns;
	private Process process;

	/**
	 * A working directory with an ini for this node, the project's homecontrol.sql and hcweb/, and
	 * the brightness stand-in.
	 */
	public TestDaemon(String nodeName, int port, String... iniLines) throws IOException {
		this.port = port;
		dir = Files.createTempDirectory("homecontrol");
		List<String> ini = new ArrayList<>(List.of("databaseServerNames=127.0.0.1", "databaseUsername=homecontrol",
				"databasePassword=homecontrol", "databaseName=homecontrol", "nodeName=" + nodeName,
				"listenPortPlain=" + port));
		ini.addAll(List.of(iniLines));
		Files.write(dir.resolve("HomeControl-settings.ini"), ini);
		Files.copy(PROJECT.resolve("homecontrol.sql"), dir.resolve("homecontrol.sql"));
		Files.createSymbolicLink(dir.resolve("hcweb"), PROJECT.resolve("hcweb"));
		Files.createSymbolicLink(dir.resolve("readBrightness.py"), PROJECT.resolve("stubs/readBrightness.py"));
	}

	/**
	 * An empty database set up by -setupDatabase, with mysql logins, the user alice (password
	 * secretpass), the rooms Living and Kitchen and this node in Living.
	 */
	public static TestDaemon standard(String nodeName, int port, String... iniLines) throws Exception {
		emptyDatabase();
		TestDaemon d = new TestDaemon(nodeName, port, iniLines);
		assertEquals(0, d.run("-setupDatabase"));
		assertEquals(0, d.run("-createUser", "alice", "secretpass", "alice@example.com"));
		sql("UPDATE settings SET settingValue='mysql' WHERE settingName='authenticationMode'",
				"INSERT INTO rooms (name) VALUES ('Living'), ('Kitchen')",
				"INSERT INTO nodes (name, networkNameOrAddress, relayPort, roomid) VALUES ('" + nodeName + "', '" + nodeName + "', " + port + ", 1)");
		Files.write(STUB_LOG, new byte[0]);
		return d;
	}

	/** Makes keystore.jks with a certificate for localhost, protected by the default password. */
	public void makeKeystore() throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "homecontrol", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-keystore", "keystore.jks", "-storepass", "keystorePassword", "-keypass",
				"keystorePassword").directory(dir.toFile()).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	/** An SSL socket factory that trusts the certificate in this daemon's keystore. */
	public javax.net.ssl.SSLSocketFactory trustingKeystore() throws Exception {
		java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
		try (java.io.InputStream in = Files.newInputStream(dir.resolve("keystore.jks"))) {
			ks.load(in, "keystorePassword".toCharArray());
		}
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}

	public static void emptyDatabase() throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "homecontrol", "homecontrol")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS homecontrol");
			c.createStatement().execute("CREATE DATABASE homecontrol");
		}
	}

	private static Connection connection() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/homecontrol", "homecontrol", "homecontrol");
	}

	public static void sql(String... statements) throws SQLException {
		try (Connection c = connection()) {
			for (String s : statements) {
				c.createStatement().execute(s);
			}
		}
	}

	/** The first column of the first row, or null without a row. */
	public static String query(String sql) throws SQLException {
		try (Connection c = connection()) {
			ResultSet res = c.createStatement().executeQuery(sql);
			return res.next() ? res.getString(1) : null;
		}
	}

	public static List<String> stubLog() throws IOException {
		return Files.readAllLines(STUB_LOG);
	}

	private ProcessBuilder java(String... args) {
		List<String> command = new ArrayList<>(netns == null ? List.of() : List.of("ip", "netns", "exec", netns));
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"com.evlevia.homecontrol.server.ServerApplication"));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
	}

	/** Runs a maintenance command and returns its exit code. */
	public int run(String... args) throws Exception {
		Process p = java(args).redirectOutput(dir.resolve("command.out").toFile()).start();
		p.waitFor(120, TimeUnit.SECONDS);
		return p.exitValue();
	}

	/** Starts the daemon and waits until its plain listener runs. */
	public TestDaemon start() throws Exception {
		Files.write(dir.resolve("HomeControlLogFile.txt"), new byte[0]);
		process = java().redirectOutput(dir.resolve("daemon.out").toFile()).start();
		if (!waitFor(30, () -> log().contains("Server started (unencrypted)") || !process.isAlive()) || !process.isAlive()) {
			throw new IOException("daemon did not start: " + log());
		}
		return this;
	}

	public String log() throws IOException {
		File f = dir.resolve("HomeControlLogFile.txt").toFile();
		return f.exists() ? Files.readString(f.toPath(), StandardCharsets.ISO_8859_1) : "";
	}

	public Line login(String user, String password) throws IOException {
		Line l = new Line(port);
		assertEquals("AUTH SUCCESSFULL", l.ask("AUTH-USER:" + user + ":" + password));
		return l;
	}

	@Override
	public void close() throws Exception {
		if (process != null) {
			// Stand-ins the daemon started, such as a waiting gpio, end with it.
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** A raw line client of the daemon's API: one request line, one answer line. */
	public static class Line implements AutoCloseable {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;
		public final String welcome;

		public Line(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(30000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			welcome = in.readLine();
		}

		public String ask(String request) throws IOException {
			out.println(request);
			return in.readLine();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** Polls until the check holds, for up to the given seconds. */
	public static boolean waitFor(int seconds, Check check) throws Exception {
		for (int i = 0; i < seconds * 5; i++) {
			if (check.holds()) {
				return true;
			}
			Thread.sleep(200);
		}
		return check.holds();
	}

	public interface Check {
		boolean holds() throws Exception;
	}
}
