package com.evlevia.homecontrol;

import static com.evlevia.homecontrol.TestDaemon.query;
import static com.evlevia.homecontrol.TestDaemon.sql;
import static com.evlevia.homecontrol.TestDaemon.stubLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.evlevia.homecontrol.TestDaemon.Line;
import com.evlevia.homecontrol.server.TcpClientServer;

/** The line protocol of ClientHandler against a running daemon with the device stand-ins. */
public class DaemonApiTest extends RunningDaemon {

	@BeforeClass
	public static void startDaemon() throws Exception {
		daemon = TestDaemon.standard("node1", 36735);
		sql("UPDATE settings SET settingValue='2' WHERE settingName='maximumLoggedInUsers'",
				"INSERT INTO devices (roomid, name, carrierCapabilities, housecode, unitcode) VALUES (1, 'Lamp', '0', '11111', '1'), (1, 'TV', '1', '', ''), (2, 'Fan', '0', '11111', '3')",
				"INSERT INTO devices (roomid, name, carrierCapabilities, housecode, unitcode, protectedStatus) VALUES (2, 'Fridge', '0', '11111', '2', 1)",
				"INSERT INTO commands (deviceId, name, carrierType, signalName, commandType) VALUES (2, 'Mute', 1, 'KEY_MUTE', 2)",
				"INSERT INTO deviceGroups (name) VALUES ('Lights')",
				"INSERT INTO deviceGroupsMembers VALUES (1, 1), (1, 3)");
		daemon.start();
	}

	@Test
	public void loginChecksUsersServersAndTheUserLimit() throws Exception {
		try (Line wrong = new Line(daemon.port)) {
			assertTrue(wrong.welcome.startsWith("Welcome, I speak protocol version [7]"));
			assertEquals("AUTH FAILED", wrong.ask("AUTH-USER:alice:wrongpass"));
		}
		try (Line server = new Line(daemon.port)) {
			assertEquals("AUTH FAILED", server.ask("AUTH-SERVER:wrong"));
		}
		try (Line empty = new Line(daemon.port)) {
			assertEquals("AUTH FAILED", empty.ask("AUTH-USER:alice:"));
		}
		try (Line none = new Line(daemon.port)) {
			assertEquals("AUTH FAILED", none.ask("AUTH-USER:alice"));
		}
		// A password may hold a colon.
		assertEquals(0, daemon.run("-createUser", "carol", "pass:word", "carol@example.com"));
		daemon.login("carol", "pass:word").close();
		// Two requests in one packet are both answered.
		try (Line l = new Line(daemon.port)) {
			l.out.print("AUTH-USER:alice:secretpass\nROOM.GET(Living)\n");
			l.out.flush();
			assertEquals("AUTH SUCCESSFULL", l.in.readLine());
			assertEquals("ROOMS:1;riLiving;ri99999.0;ri99999.0;ri99999.0;ri", l.in.readLine());
		}
		// maximumLoggedInUsers is 2: a login is refused while two connections are open.
		try (Line server = new Line(daemon.port)) {
			assertEquals("AUTH SUCCESSFULL", server.ask("AUTH-SERVER:choose_a_password"));
			try (Line second = new Line(daemon.port)) {
				assertEquals("MAXIMUM USERS REACHED", second.ask("AUTH-USER:alice:secretpass"));
			}
		}
	}

	@Test
	public void roomsAreListedCreatedChangedAndDeleted() throws Exception {
		try (Line l = daemon.login("alice", "secretpass")) {
			assertEquals("ROOMS:2;riKitchen;ri99999.0;ri99999.0;ri99999.0;ri;re1;riLiving;ri99999.0;ri99999.0;ri99999.0;ri", l.ask("ROOM.GETLIST"));
			assertEquals("ROOMS:1;riLiving;ri99999.0;ri99999.0;ri99999.0;ri", l.ask("ROOM.GET(Living)"));
			assertEquals("SUCCESS", l.ask("ROOM.CREATE:Attic"));
			assertEquals("SUCCESS", l.ask("ROOM.CHANGE(Attic):Loft"));
			assertEquals("ERROR:Room Living cannot be deleted. At least device Lamp is still in this room, if not more. Move or delete it first.", l.ask("ROOM.DELETE:Living"));
			assertEquals("SUCCESS", l.ask("ROOM.DELETE:Loft"));
			assertNull(query("SELECT id FROM rooms WHERE name IN ('Attic', 'Loft')"));
		}
	}

	@Test
	public void devicesAndTheirCommandsAreManaged() throws Exception {
		try (Line l = daemon.login("alice", "secretpass")) {
			// A room's list holds only its devices, also once the list of all devices is cached.
			l.ask("DEVICE.GETLIST()");
			assertEquals("DEVICES(Nowhere):<empty>", l.ask("DEVICE.GETLIST(Nowhere)"));
			try {
			assertEquals("SUCCESS", l.ask("DEVICE.CREATE:0;diRadio;di10101;di1;di0;di1;riKitchen;difalse;di1"));
			assertTrue(l.ask("DEVICE.GETLIST(Kitchen)").matches("DEVICES\\(Kitchen\\):.*;diRadio;di.*"));
			assertTrue(l.ask("DEVICE.GETLIST()").contains(";diLamp;di11111;di1;di"));
			assertTrue(l.ask("DEVICE.GET(Living.Lamp)").matches("DEVICE\\(Living.Lamp\\):1;diLamp;di11111;di1;di[01];di1;riLiving;ri99999.0;ri99999.0;ri99999.0;ri;difalse;di0"));
			assertEquals("SUGGESTEDRADIOCODE:10101;commSep2", l.ask("DEVICE.SUGGESTRADIOCODE()"));

			assertEquals("SUCCESS", l.ask("COMMAND.CREATE:Up;ci0;ciKEY_UP;ci2;ci1;ciKitchen.Radio"));
			String list = l.ask("COMMAND.GETLIST(Kitchen.Radio)");
			assertTrue(list, list.matches("COMMANDS\\(Kitchen.Radio\\):Up;ci\\d+;ciKEY_UP;ci2;ci1;ciKitchen.Radio"));
			String upId = list.split(";ci")[1];
			// Up is sent unchanged with its id and Down is new: Up must not be doubled.
			assertEquals("SUCCESS", l.ask("DEVICE.UPDATECOMMANDSLIST(Kitchen.Radio):Up;ci" + upId + ";ciKEY_UP;ci2;ci1;ciKitchen.Radio;ceDown;ci0;ciKEY_DOWN;ci2;ci1;ciKitchen.Radio"));
			assertEquals("2", query("SELECT COUNT(*) FROM commands c JOIN devices d ON c.deviceId=d.id WHERE d.name='Radio'"));
			assertEquals("SUCCESS", l.ask("COMMAND.CHANGE(Kitchen.Radio.Down):Kitchen;ceRadio;ceLower;ce1;ce2;ceKEY_DOWN"));
			assertEquals("SUCCESS", l.ask("COMMAND.DELETE:Kitchen.Radio;ceUp"));
			// Changes after the list update are committed and seen by other connections.
			assertEquals("Lower", query("SELECT c.name FROM commands c JOIN devices d ON c.deviceId=d.id WHERE d.name='Radio'"));

			assertEquals("SUCCESS", l.ask("DEVICE.CHANGE(Kitchen.Radio):Living;deStereo;de10101;de2;de1;de0"));
			assertEquals("1", query("SELECT roomid FROM devices WHERE name='Stereo'"));
			assertEquals("SUCCESS", l.ask("DEVICE.DELETE:Living.Stereo"));
			assertNull(query("SELECT id FROM devices WHERE name='Stereo'"));
			assertEquals("ERROR", l.ask("DEVICE.DELETE:Living.Stereo"));
			} finally {
				l.ask("DEVICE.DELETE:Kitchen.Radio");
			}
		}
	}

	@Test
	public void devicesRoomsGroupsAndAllAreSwitched() throws Exception {
		try (Line l = daemon.login("alice", "secretpass")) {
			assertTrue(l.ask("DEVICEGROUP.GETLIST()").startsWith("DEVICEGROUPS():1;dgiLights;dgi1;diLamp;"));
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCH):Living.Lamp;commSep1;commSep1"));
			assertEquals("1", query("SELECT state FROM devices WHERE name='Lamp'"));
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCH):1;commSep0;commSep1"));
			assertEquals("0", query("SELECT state FROM devices WHERE name='Lamp'"));
			assertEquals("SUCCESS", l.ask("COMMAND.RUN():Living.TV;commSepMute;commSep0"));
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCHROOM):Kitchen;commSep1;commSep1"));
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCHGROUP):1;dgiLights;commSep0;commSep1"));
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCHALL):1;commSep1"));
			assertEquals(java.util.List.of("send 11111 1 1", "send 11111 1 0", "irsend SEND_ONCE TV KEY_MUTE", "send 11111 3 1",
					"send 11111 1 0", "send 11111 3 0", "send 11111 3 1", "send 11111 1 1", "irsend SEND_ONCE TV KEY_POWER"), stubLog());
			// The protected Fridge was never switched.
			assertEquals("0", query("SELECT state FROM devices WHERE name='Fridge'"));
		}
	}

	@Test
	public void listsEnvironmentValuesAndUnknownRequests() throws Exception {
		try (Line l = daemon.login("alice", "secretpass")) {
			assertEquals("RULES():<empty>", l.ask("RULE.GETLIST()"));
			assertTrue(l.ask("USER.GETLIST()").startsWith("USERS():1;uialice;uialice@example.com;ui"));
			assertEquals("ROOMS:2;riKitchen;ri99999.0;ri99999.0;ri99999.0;ri", l.ask("ENVIRONMENT.GETVALUES(Kitchen,Brightness)"));
			assertEquals("ERROR:UnknownSensorType", l.ask("ENVIRONMENT.GETVALUES(Kitchen,Smoke)"));
			assertEquals("ERROR:Unknown command.", l.ask("DEVICE.FROBNICATE"));
			sql("UPDATE devices SET housecode=''");
			try {
				assertEquals("SUGGESTEDRADIOCODE:00000;commSep1", l.ask("DEVICE.SUGGESTRADIOCODE()"));
			} finally {
				sql("UPDATE devices SET housecode='11111' WHERE carrierCapabilities='0'");
			}
			assertEquals("UNKNOWNCOMMAND: \"FROBNICATE\"", l.ask("FROBNICATE"));
			assertNull(l.ask("ROOM.GETLIST"));
		}
		try (Line l = daemon.login("alice", "secretpass")) {
			l.out.println("QUIT");
			assertNull(l.in.readLine());
		}
	}

	@Test
	public void rulesRunTheirActionsWhenUsersComeAndGo() throws Exception {
		sql("INSERT INTO rules (id, name) VALUES (1, 'Welcome'), (2, 'Goodbye')",
				"INSERT INTO `rule-triggers` VALUES (1, 'users', '1', 'eq', 1), (2, 'users', '0', 'eq', 0)",
				"INSERT INTO `rule-actions` VALUES (1, 1, 'device', '1', 1), (1, 2, 'command', '1', 1), (1, 3, 'deviceGroup', '1', 1)",
				"INSERT INTO `rule-actions` VALUES (2, 1, 'switchRoom', '2', 0), (2, 2, 'switchAll', '', 0), (2, 3, 'command', '1', 1)");
		try (Line l = daemon.login("alice", "secretpass")) {
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCHALL):0;commSep1"));
			Files.write(TestDaemon.STUB_LOG, new byte[0]);
			assertTrue(l.ask("RULE.GETLIST()").startsWith("RULES():Goodbye;ri2;riusers;rti0;"));
			assertEquals("SUCCESS", l.ask("USER.SETLOCATION(Wohnung1;commSep1)"));
			assertEquals(java.util.List.of("send 11111 1 1", "irsend SEND_ONCE TV KEY_MUTE", "send 11111 3 1"), stubLog());
			Files.write(TestDaemon.STUB_LOG, new byte[0]);
			// Going away must not run Welcome, whose trigger is "user 1 at home", and runs Goodbye once.
			assertEquals("SUCCESS", l.ask("USER.SETLOCATION(Wohnung1;commSep0)"));
			assertEquals(java.util.List.of("send 11111 3 0", "send 11111 1 0", "irsend SEND_ONCE TV KEY_MUTE"), stubLog());
			assertEquals("0", query("SELECT home FROM users WHERE username='alice'"));
		} finally {
			sql("DELETE FROM `rule-actions`", "DELETE FROM `rule-triggers`", "DELETE FROM rules");
		}
	}

	@Test
	public void switchesAndCommandsAreRelayedToTheOtherNode() throws Exception {
		sql("UPDATE settings SET settingValue='true' WHERE settingName='serverRelay'",
				"UPDATE settings SET settingValue='5' WHERE settingName='maximumLoggedInUsers'",
				"INSERT INTO nodes (name, networkNameOrAddress, relayPort, roomid) VALUES ('localhost', 'localhost', 36745, 2)");
		try (TestDaemon a = new TestDaemon("127.0.0.1", 36755); TestDaemon b = new TestDaemon("localhost", 36745)) {
			sql("UPDATE nodes SET name='127.0.0.1', relayPort=36755 WHERE name='node1'");
			a.start();
			b.start();
			// A relay connection logs in again after it was closed.
			TcpClientServer relay = new TcpClientServer(new String[] { "localhost" }, 36745, false, 60000);
			for (int i = 0; i < 2; i++) {
				assertTrue(relay.connectToServer(new InetSocketAddress("localhost", 36745), 5000));
				assertTrue(relay.checkServerVersion("localhost"));
				assertTrue(relay.authenticateToServer("choose_a_password"));
				relay.disconnectFromServer();
			}
			try (Line l = a.login("alice", "secretpass")) {
				assertEquals("SUCCESS", l.ask("COMMAND.RUN():Living.TV;commSepMute;commSep0"));
				assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCH):Living.Lamp;commSep1;commSep1"));
			}
			assertTrue(TestDaemon.waitFor(10, () -> stubLog().stream().sorted().toList().equals(java.util.List.of(
					"irsend SEND_ONCE TV KEY_MUTE", "irsend SEND_ONCE TV KEY_MUTE", "send 11111 1 1", "send 11111 1 1"))));
			assertFalse(b.log().contains("ERROR"));
		} finally {
			sql("UPDATE settings SET settingValue='false' WHERE settingName='serverRelay'",
					"DELETE FROM nodes WHERE name='localhost'", "UPDATE nodes SET name='node1', relayPort=36735 WHERE id=1");
		}
	}

	@Test
	public void aRelayWaitingForItsTurnKeepsItsOwnCommand() throws Exception {
		// The other node greets two seconds late, so the relay connection opened at login is still
		// busy while the command and then the switch are handed on.
		List<String> relayed = new CopyOnWriteArrayList<>();
		sql("UPDATE settings SET settingValue='true' WHERE settingName='serverRelay'",
				"INSERT INTO nodes (name, networkNameOrAddress, relayPort, roomid) VALUES ('localhost', 'localhost', 36746, 2)");
		try (ServerSocket slowNode = new ServerSocket(36746); TestDaemon a = new TestDaemon("node1", 36756)) {
			new Thread(() -> {
				try {
					while (true) {
						Socket s = slowNode.accept();
						new Thread(() -> {
							try (s) {
								Thread.sleep(2000);
								PrintWriter out = new PrintWriter(s.getOutputStream(), true);
								BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
								out.println("Welcome, I speak protocol version [7]. send authentication.");
								for (String line; (line = in.readLine()) != null;) {
									relayed.add(line);
									out.println(line.startsWith("AUTH") ? "AUTH SUCCESSFULL" : "SUCCESS");
								}
							} catch (Exception e) {
							}
						}).start();
					}
				} catch (Exception e) {
				}
			}).start();
			a.start();
			try (Line l = a.login("alice", "secretpass")) {
				assertEquals("SUCCESS", l.ask("COMMAND.RUN():Living.TV;commSepMute;commSep0"));
				assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCH):Living.Lamp;commSep1;commSep1"));
			}
			assertTrue(TestDaemon.waitFor(15, () -> relayed.stream().filter(r -> r.startsWith("COMMAND")).count() == 2));
			assertTrue(relayed.stream().anyMatch(r -> r.startsWith("COMMAND.RELAY():Living.TV;commSepMute;")));
			assertTrue(relayed.contains("COMMAND.RELAY(SWITCH):Living.Lamp;commSep1;commSep1"));
		} finally {
			sql("UPDATE settings SET settingValue='false' WHERE settingName='serverRelay'", "DELETE FROM nodes WHERE name='localhost'");
		}
	}
}
