package com.evlevia.homecontrol;

import static com.evlevia.homecontrol.TestDaemon.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.evlevia.homecontrol.TestDaemon.Line;

/**
 * LDAP logins of a running daemon against the directory stand-in, on the API and the web page. The
 * cache test changes alice's password, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LdapTest {
	static TestDaemon daemon;
	static Process directory;
	static Path ldif;

	@BeforeClass
	public static void start() throws Exception {
		daemon = TestDaemon.standard("node1", 36735, "useWebserverPlain=true");
		ldif = daemon.dir.resolve("users.ldif");
		Files.copy(TestDaemon.PROJECT.resolve("stubs/users.ldif"), ldif);
		String jar = "";
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			if (entry.contains("unboundid-ldapsdk")) {
				jar = entry;
			}
		}
		directory = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", jar,
				TestDaemon.PROJECT.resolve("stubs/LdapStub.java").toString(), "38390", ldif.toString())
				.redirectErrorStream(true).redirectOutput(daemon.dir.resolve("ldap.out").toFile()).start();
		assertTrue(TestDaemon.waitFor(30, () -> Files.readString(daemon.dir.resolve("ldap.out")).contains("Listening")));
		sql("UPDATE settings SET settingValue=CASE settingName WHEN 'authenticationMode' THEN 'ldap' WHEN 'ldapHosts' THEN '127.0.0.1:38390' "
				+ "WHEN 'ldapUseSsl' THEN 'false' WHEN 'ldapDomain' THEN 'example.com' WHEN 'ldapBasePath' THEN 'CN=Users,DC=example,DC=com' "
				+ "WHEN 'ldapMemberGroup' THEN 'CN=HomeControl,CN=Users,DC=example,DC=com' WHEN 'ldapUserAttribute' THEN 'samAccountName' "
				+ "WHEN 'ldapCacheRefresh' THEN '1' ELSE settingValue END");
		daemon.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		daemon.close();
		directory.destroy();
	}

	static String api(String user, String password) throws Exception {
		try (Line l = new Line(daemon.port)) {
			return l.ask("AUTH-USER:" + user + ":" + password);
		}
	}

	static String web(String user, String password) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 36737)) {
			s.getOutputStream().write(("GET / HTTP/1.1\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes())
					+ "\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes()).split("\r\n")[0];
		}
	}

	@Test
	public void onlyGroupMembersWithTheirPasswordLogIn() throws Exception {
		assertEquals("AUTH FAILED", api("alice", "wrongpass"));
		// An empty password would bind anonymously.
		assertEquals("AUTH FAILED", api("alice", ""));
		assertEquals("HTTP/1.0 401 Unauthorized", web("alice", "wrongpass"));
		assertEquals("AUTH SUCCESSFULL", api("alice", "alicepass"));
		assertEquals("HTTP/1.0 200 OK", web("alice", "alicepass"));
		assertEquals("AUTH FAILED", api("bob", "bobpass"));
		assertEquals("HTTP/1.0 401 Unauthorized", web("bob", "bobpass"));
	}

	@Test
	public void theCacheRefreshDropsAUserTheDirectoryNoLongerAccepts() throws Exception {
		assertEquals("AUTH SUCCESSFULL", api("alice", "alicepass"));
		Files.writeString(ldif, Files.readString(ldif).replace("userPassword: alicepass", "userPassword: changed"));
		// Until the next refresh the cached login still passes.
		assertEquals("AUTH SUCCESSFULL", api("alice", "alicepass"));
		assertTrue(TestDaemon.waitFor(75, () -> daemon.log().contains("Removing user alice from authentication cache.")));
		assertEquals("AUTH FAILED", api("alice", "alicepass"));
		assertEquals("AUTH SUCCESSFULL", api("alice", "changed"));
	}
}
