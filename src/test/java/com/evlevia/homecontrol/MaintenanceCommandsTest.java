package com.evlevia.homecontrol;

import static com.evlevia.homecontrol.TestDaemon.query;
import static com.evlevia.homecontrol.TestDaemon.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.evlevia.homecontrol.common.Cryptography;
import com.evlevia.homecontrol.server.Miscellaneous;
import com.evlevia.homecontrol.server.Sensor;
import com.evlevia.homecontrol.server.Settings;

public class MaintenanceCommandsTest {

	@Test
	public void generateConfigWritesTheDefaults() throws Exception {
		TestDaemon d = new TestDaemon("node1", 36735);
		Files.delete(d.dir.resolve("HomeControl-settings.ini"));
		assertEquals(0, d.run("-generateConfig"));
		String ini = Files.readString(d.dir.resolve("HomeControl-settings.ini"));
		assertTrue(ini.contains("listenPortPlain=36735"));
		assertTrue(ini.contains("databaseName=homecontrol"));
	}

	@Test
	public void setupDatabaseCreatesTheSchemaAtVersion3() throws Exception {
		TestDaemon.emptyDatabase();
		TestDaemon d = new TestDaemon("node1", 36735);
		assertEquals(0, d.run("-setupDatabase"));
		assertEquals("3", query("SELECT settingValue FROM settings WHERE settingName='databaseVersion'"));
		assertEquals("0", query("SELECT COUNT(*) FROM schedules"));
		Files.delete(d.dir.resolve("homecontrol.sql"));
		assertEquals(6, d.run("-setupDatabase"));
	}

	@Test
	public void updateDatabaseTakesVersion0ToVersion3() throws Exception {
		TestDaemon.emptyDatabase();
		TestDaemon d = new TestDaemon("node1", 36735);
		Files.copy(TestDaemon.PROJECT.resolve("src/test/resources/homecontrol-v0.sql"), d.dir.resolve("homecontrol.sql"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertEquals(0, d.run("-setupDatabase"));
		assertNull(query("SELECT settingValue FROM settings WHERE settingName='databaseVersion'"));
		// Without a mysqldump for the backup nothing is changed.
		assertEquals(7, d.run("-updateDatabase"));
		assertNull(query("SELECT settingValue FROM settings WHERE settingName='databaseVersion'"));

		Files.createSymbolicLink(d.dir.resolve("mysqldump"), Paths.get("/usr/bin/mysqldump"));
		assertEquals(0, d.run("-updateDatabase"));
		assertEquals("3", query("SELECT settingValue FROM settings WHERE settingName='databaseVersion'"));
		assertEquals("true", query("SELECT settingValue FROM settings WHERE settingName='notificationsEnabled'"));
		sql("INSERT INTO sensors (name, roomid, responsiblenode, sensortype, pinOrAddress) VALUES ('s', 1, 1, 2, '4')");
		assertEquals("1", query("SELECT active FROM sensors"));
		// The backup is removed after the successful update.
		assertEquals(0, d.dir.toFile().listFiles((dir, name) -> name.startsWith("databaseExport")).length);
		// A database already at the latest version is left alone.
		assertEquals(0, d.run("-updateDatabase"));
		// An unreadable version (0 is read as -1) has no update step: the update fails and ends.
		sql("UPDATE settings SET settingValue='0' WHERE settingName='databaseVersion'");
		assertEquals(7, d.run("-updateDatabase"));
		assertEquals("0", query("SELECT settingValue FROM settings WHERE settingName='databaseVersion'"));
	}

	@Test
	public void userCommandsCheckTheirArgumentsAndChangeTheUsersTable() throws Exception {
		TestDaemon d = TestDaemon.standard("node1", 36735);
		assertEquals(2, d.run("-createUser", "bob", "secretpass", "bob@example.com"));
		assertEquals(2, d.run("-createUser", "bobby", "short", "bob@example.com"));
		assertEquals(2, d.run("-createUser", "bobby", "secretpass", "nomail"));
		assertEquals(2, d.run("-createUser", "bobby", "secretpass"));
		assertEquals(0, d.run("-createUser", "bobby", "secretpass", "bob@example.com"));
		assertNotNull(query("SELECT id FROM users WHERE username='bobby'"));

		assertEquals(3, d.run("-changeUser", "bobby", "robert"));
		assertEquals(3, d.run("-changeUser", "bobby", "rob", "rob@example.com"));
		assertEquals(3, d.run("-changeUser", "nobody", "robert", "rob@example.com"));
		assertEquals(0, d.run("-changeUser", "bobby", "robert", "rob@example.com"));
		assertEquals("rob@example.com", query("SELECT emailAddress FROM users WHERE username='robert'"));

		String hash = query("SELECT password FROM users WHERE username='robert'");
		assertEquals(5, d.run("-changeUserPassword", "robert", "wrongpass", "newsecret"));
		assertEquals(5, d.run("-changeUserPassword", "robert", "secretpass", "short"));
		assertEquals(0, d.run("-changeUserPassword", "robert", "secretpass", "newsecret"));
		assertFalse(hash.equals(query("SELECT password FROM users WHERE username='robert'")));

		assertEquals(4, d.run("-deleteUser", "rob"));
		assertEquals(4, d.run("-deleteUser", "nobody"));
		assertEquals(0, d.run("-deleteUser", "robert"));
		assertNull(query("SELECT id FROM users WHERE username='robert'"));
		assertEquals(1, d.run("-frobnicate"));
	}

	@Test
	public void testEmailNotificationSendsThroughTheConfiguredServer() throws Exception {
		TestDaemon d = TestDaemon.standard("node1", 36735);
		File received = d.dir.resolve("smtp.out").toFile();
		Process smtp = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:8025")
				.redirectErrorStream(true).redirectOutput(received).start();
		try {
			Thread.sleep(1500);
			sql("UPDATE settings SET settingValue='127.0.0.1' WHERE settingName='notificationMailServer'",
					"UPDATE settings SET settingValue='8025' WHERE settingName='notificationMailServerPort'",
					"UPDATE settings SET settingValue='admin@example.com' WHERE settingName='notificationToAddress'");
			assertEquals(0, d.run("-testEmailNotification"));
			assertTrue(TestDaemon.waitFor(10, () -> Files.readString(received.toPath()).contains("testtext")));
			assertTrue(Files.readString(received.toPath()).contains("admin@example.com"));
		} finally {
			smtp.destroy();
			smtp.waitFor(5, TimeUnit.SECONDS);
		}
		// The default address is never written to.
		sql("UPDATE settings SET settingValue='admin@localhost.com' WHERE settingName='notificationToAddress'");
		assertEquals(7, d.run("-testEmailNotification"));
	}

	@Test
	public void sensorMessagesAreAuthenticatedByTheirHash() throws Exception {
		Settings.encryptionKey = "sharedKey";
		String payload = "node;TemperatureHumidity;21.5;40.0";
		String message = payload + ";" + Cryptography.getHash(payload + "sharedKey");
		assertTrue(Sensor.authenticateMessage(message));
		assertFalse(Sensor.authenticateMessage(message.replace("21.5", "22.5")));
		assertFalse(Sensor.authenticateMessage(payload + ";"));
		assertFalse(Sensor.authenticateMessage("motion"));
	}

	@Test
	public void logsMaskPasswordsAndKeys() throws Exception {
		Miscellaneous.logEvent("Server: message received: AUTH-USER:carol:pass:word", 1);
		Miscellaneous.logEvent("Server: message received: AUTH-SERVER:psk:withColon", 1);
		Miscellaneous.logEvent("Webrequest: Authorization: Basic YWxpY2U6c2VjcmV0cGFzcw==\nHost: 127.0.0.1:36737", 1);
		Miscellaneous.logEvent("AUTH-USER", 1);
		String log = Files.readString(Paths.get("HomeControlLogFile.txt"), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(log.contains("AUTH-USER:carol<passwordMasked>"));
		assertFalse(log.contains("carol:pass"));
		assertTrue(log.contains("AUTH-SERVER<passwordMasked>"));
		assertFalse(log.contains("AUTH-SERVER:psk"));
		assertFalse(log.contains("YWxpY2U6"));
	}
}
