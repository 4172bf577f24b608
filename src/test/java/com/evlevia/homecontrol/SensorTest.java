/*
 * Starts one daemon for the class that reads local sensors from files under
 * /tmp/homecontrol-sensors and node sensors from two sensornode.py stubs, one holding the key
 * "changeMe" and one holding a different key. startDaemon writes the readings, starts both stubs,
 * inserts nine sensors and a rule, then waits until four sensors have stored readings. The tests
 * then check stored values, log lines and ROOM.GET answers against those readings. Sensor ids are
 * taken in insert order in the freshly created database, so sensorid 1 is LivingDHT and 9 is
 * ForgedPIR. State is shared: the motion tests leave files and activity times behind for later
 * tests.
 */
package com.evlevia.homecontrol;

import static com.evlevia.homecontrol.TestDaemon.query;
import static com.evlevia.homecontrol.TestDaemon.sql;
import static com.evlevia.homecontrol.TestDaemon.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evlevia.homecontrol.TestDaemon.Line;

/** Local sensors and sensor nodes, read through their stand-ins by a running daemon. */
public class SensorTest {
	static final Path READINGS = Paths.get("/tmp/homecontrol-sensors");
	static TestDaemon daemon;
	static Process node, forgedNode;

	/**
	 * Starts a node stub serving the given readings file at the address with the key, logging to a
	 * file beside it; the half second gives it time to start listening.
	 */
	static Process sensorNode(String address, String key, Path readings) throws Exception {
		Process p = new ProcessBuilder("/usr/bin/python3", TestDaemon.PROJECT.resolve("stubs/sensornode.py").toString(), address, key,
				readings.toString()).redirectErrorStream(true).redirectOutput(readings.resolveSibling(readings.getFileName() + ".log").toFile()).start();
		Thread.sleep(500);
		return p;
	}

	@BeforeClass
	public static void startDaemon() throws Exception {
		// ini sensors with too few fields or an unknown type are left where they are.
		daemon = TestDaemon.standard("127.0.0.1", 36735, "sensorsExisting=true", "sensorArray=MotionDetector/OldPIR/9;Smoke/OldSmoke/8/1");
		// Read by LivingDHT on pin 4 as temperature and humidity.
		Files.writeString(READINGS.resolve("dht-4"), "21.5 45.0");
		// Read by HotDHT on pin 5; 70.0 is a temperature the daemon must reject.
		Files.writeString(READINGS.resolve("dht-5"), "70.0 45.0");
		// Value over maximum; 250/1000 is stored as 0.25 for LivingLight.
		Files.writeString(READINGS.resolve("brightness-0"), "250/1000");
		// Temperature, humidity and brightness served by both node stubs.
		Files.writeString(daemon.dir.resolve("node.txt"), "19.5 55.0 600/1000");
		node = sensorNode("127.0.0.1:38181", "changeMe", daemon.dir.resolve("node.txt"));
		// Serves the same readings but with another key, so its pages must fail authentication.
		forgedNode = sensorNode("127.0.0.1:38182", "notTheKey", daemon.dir.resolve("node.txt"));
		// Local sensors give a pin, node sensors a host and port; the rule has a temperature
		// trigger on sensor 1 with the value 20 and an action setting device 1, the Lamp, to 1.
		sql("INSERT INTO devices (roomid, name, carrierCapabilities, housecode, unitcode) VALUES (1, 'Lamp', '0', '11111', '1')",
				"INSERT INTO sensors (name, roomid, responsiblenode, sensortype, modelString, frequency, pinOrAddress, direction) VALUES "
						+ "('LivingDHT', 1, 1, 2, 'dht22', 1, '4', NULL), ('KitchenDHT', 2, 1, 2, NULL, 1, '127.0.0.1:38181', NULL), "
						+ "('LivingLight', 1, 1, 3, NULL, 1, '0', NULL), ('KitchenLight', 2, 1, 3, NULL, 1, '127.0.0.1:38181', NULL), "
						+ "('LivingPIR', 1, 1, 1, NULL, NULL, '7', 'rising'), ('KitchenPIR', 2, 1, 1, NULL, NULL, '127.0.0.1:38181', 'rising'), "
						+ "('HotDHT', 2, 1, 2, 'dht11', 1, '5', NULL), ('ForgedDHT', 2, 1, 2, NULL, 1, '127.0.0.1:38182', NULL), "
						+ "('ForgedPIR', 2, 1, 1, NULL, NULL, '127.0.0.1:38182', 'rising')",
				"INSERT INTO rules (id, name) VALUES (1, 'WarmLight')", "INSERT INTO `rule-triggers` VALUES (1, 'temperature', 'sensor=1', 'ht', 20)",
				"INSERT INTO `rule-actions` VALUES (1, 1, 'device', '1', 1)");
		daemon.start();
		// The tests expect these four to be sensors 1 to 4, and sensors 7 and 8 never to be
		// stored.
		assertTrue(waitFor(20, () -> "4".equals(query("SELECT COUNT(DISTINCT sensorid) FROM environment"))));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The daemon is stopped before the stubs it talks to.
		daemon.close();
		node.destroy();
		forgedNode.destroy();
	}

	/**
	 * Opens a new logged-in connection for each call and closes it after the one answer.
	 */
	static String room(String name) throws Exception {
		try (Line l = daemon.login("alice", "secretpass")) {
			return l.ask("ROOM.GET(" + name + ")");
		}
	}

	@Test
	public void localTemperatureAndHumidityAreStoredWhenInRange() throws Exception {
		// The database text for the humidity is expected as 45, which the replace widens to 45.0
		// to compare with the file's value.
		assertEquals("21.5,45.0", query("SELECT CONCAT(temperature, ',', humidity) FROM environment WHERE sensorid=1").replace("45", "45.0"));
		assertTrue(room("Living").startsWith("ROOMS:1;riLiving;ri21.5;ri45.0;ri"));
		// 70 °C is out of range and not kept.
		assertTrue(daemon.log().contains("Monitored values out of accepted interval. Temperature: 70.0"));
		assertNull(query("SELECT temperature FROM environment WHERE sensorid=7"));
	}

	@Test
	public void aNodesTemperatureAndHumidityAreStoredAndAForgedPageDropped() throws Exception {
		assertEquals("19.5", query("SELECT temperature FROM environment WHERE sensorid=2"));
		assertEquals("55.0", query("SELECT humidity FROM environment WHERE sensorid=2"));
		// Kitchen's brightness is the node's 600/1000, given as 0.6.
		assertTrue(room("Kitchen").startsWith("ROOMS:2;riKitchen;ri19.5;ri55.0;ri0.6"));
		assertTrue(daemon.log().contains("Message from 127.0.0.1:38182 could not be authenticated. It will be dropped."));
		assertNull(query("SELECT temperature FROM environment WHERE sensorid=8"));
	}

	@Test
	public void brightnessIsStoredAsValueOverMaximum() throws Exception {
		assertEquals("0.25", query("SELECT brightness FROM environment WHERE sensorid=3"));
		assertEquals("0.6", query("SELECT brightness FROM environment WHERE sensorid=4"));
	}

	@Test
	public void localMotionSetsTheLastActivity() throws Exception {
		long before = System.currentTimeMillis();
		// Creating this file stands for motion on pin 7, LivingPIR, sensor 5.
		Files.createFile(READINGS.resolve("motion-7"));
		assertTrue(waitFor(10, () -> query("SELECT lastActivity FROM sensors WHERE id=5") != null));
		assertTrue(Long.parseLong(query("SELECT lastActivity FROM sensors WHERE id=5")) >= before);
		// The room answer ends with the last activity as a 13-digit time in milliseconds.
		assertTrue(room("Living").matches("ROOMS:1;riLiving;ri21.5;ri45.0;ri0.25;ri\\d{13}"));
	}

	@Test
	public void aNodesMotionArrivesByDatagramAndForgedOnesAreIgnored() throws Exception {
		// Node motion sensors arrive only after the node confirms it will send updates.
		assertTrue(waitFor(10, () -> daemon.log().contains("confirmed to send updates")));
		// Both node motion sensors subscribe, and one listener serves them.
		assertEquals(1, daemon.log().split("Starting SensorUdpListener").length - 1);
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// A motion message whose last field is 64 zeros instead of anything made with the key.
			byte[] forged = ("0;node;motion;" + "0".repeat(64)).getBytes();
			// Sent to port 36739, where the daemon's datagram listener is expected.
			s.send(new DatagramPacket(forged, forged.length, InetAddress.getByName("127.0.0.1"), 36739));
		}
		assertTrue(waitFor(5, () -> daemon.log().contains("It appears to be forged")));
		// The forged message must leave KitchenPIR, sensor 6, without activity.
		assertNull(query("SELECT lastActivity FROM sensors WHERE id=6"));
		long pid = node.pid();
		// The test relies on SIGUSR1 making the real node stub send a motion datagram.
		new ProcessBuilder("kill", "-USR1", String.valueOf(pid)).start().waitFor(5, TimeUnit.SECONDS);
		assertTrue(waitFor(10, () -> query("SELECT lastActivity FROM sensors WHERE id=6") != null));
		String kitchen = room("Kitchen");
		assertTrue(kitchen, kitchen.matches("ROOMS:2;riKitchen;ri19.5;ri55.0;ri0.6;ri\\d{13}"));
	}

	@Test
	public void aTemperatureReadingRunsItsRule() throws Exception {
		// Sensor 1 reads 21.5, against the trigger's 20, and the rule's action shows as the Lamp's
		// on signal.
		assertTrue(waitFor(10, () -> TestDaemon.stubLog().contains("send 11111 1 1")));
		assertEquals("1", query("SELECT state FROM devices WHERE name='Lamp'"));
	}
}
