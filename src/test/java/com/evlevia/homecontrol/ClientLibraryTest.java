package com.evlevia.homecontrol;

import static com.evlevia.homecontrol.TestDaemon.query;
import static com.evlevia.homecontrol.TestDaemon.sql;
import static com.evlevia.homecontrol.TestDaemon.stubLog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evlevia.homecontrol.client.Settings;
import com.evlevia.homecontrol.client.TcpClient;
import com.evlevia.homecontrol.common.ScheduleTemplate.Enum_ObjectType;
import com.evlevia.homecontrol.common.ScheduleTemplate.Enum_SchedulingType;
import com.evlevia.homecontrol.server.Command;
import com.evlevia.homecontrol.server.Device;
import com.evlevia.homecontrol.server.DeviceGroup;
import com.evlevia.homecontrol.server.Room;
import com.evlevia.homecontrol.server.Schedule;

/** The client library against a running daemon, plain and over SSL. */
public class ClientLibraryTest extends RunningDaemon {
	TcpClient client;

	@BeforeClass
	public static void startDaemon() throws Exception {
		daemon = TestDaemon.standard("node1", 36735, "useSsl=true");
		daemon.makeKeystore();
		insertDevices();
		// A rule without actions, one without triggers and a group without devices.
		sql("INSERT INTO rules (id, name) VALUES (1, 'NoActions'), (2, 'NoTriggers')", "INSERT INTO `rule-triggers` VALUES (1, 'users', '0', 'eq', 0)",
				"INSERT INTO `rule-actions` VALUES (2, 1, 'wait', '1', 0)", "INSERT INTO deviceGroups (name) VALUES ('Empty')");
		daemon.start();
		System.setProperty("javax.net.ssl.trustStore", daemon.dir.resolve("keystore.jks").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "keystorePassword");
	}

	@Before
	public void connect() throws Exception {
		Settings.serverUseSsl = false;
		client = new TcpClient(new String[] { "127.0.0.1" }, 36735, false);
		assertTrue(client.connectToServer(new InetSocketAddress("127.0.0.1", 36735), 5000));
		assertTrue(client.checkServerVersion("127.0.0.1"));
		assertTrue(client.authenticateToServer("alice", "secretpass"));
	}

	@After
	public void disconnect() {
		client.disconnectFromServer();
	}

	@Test
	public void aWrongPasswordIsRefusedWithItsReason() {
		TcpClient other = new TcpClient(new String[] { "127.0.0.1" }, 36735, false);
		assertTrue(other.connectToServer(new InetSocketAddress("127.0.0.1", 36735), 5000));
		assertTrue(other.checkServerVersion("127.0.0.1"));
		assertFalse(other.authenticateToServer("alice", "wrongpass"));
		assertEquals("serverRejectedCredentials", other.getLastErrorMessage());
	}

	@Test
	public void listsCarryTheDaemonsData() throws Exception {
		ArrayList<Room> rooms = client.getRoomList();
		assertEquals("Kitchen", rooms.get(0).getName());
		assertEquals("Living", rooms.get(1).getName());
		assertEquals(2, client.getEverything().size());
		assertEquals(1, client.getRoom("Living").getId());
		ArrayList<Device> living = client.getDeviceList(rooms.get(1));
		assertEquals("Lamp", living.get(0).getName());
		assertEquals("Mute", living.get(1).getCommandList().get(0).getName());
		assertEquals(3, client.getDeviceList(null).size());
		assertEquals("11111", client.getDevice(new String[] { "Living", "Lamp" }).getHouseCode());
		DeviceGroup fans = client.getDeviceGroupList().get(0);
		assertEquals("Fans", fans.getName());
		assertEquals("Fan", fans.getDevices().get(0).getName());
		assertTrue(client.getDeviceGroupList().get(1).getDevices().isEmpty());
		ArrayList<com.evlevia.homecontrol.server.Rule> rules = client.getRuleList();
		assertEquals("NoActions", rules.get(0).getName());
		assertEquals(1, rules.get(0).getTriggerList().size());
		assertTrue(rules.get(0).getActionList().isEmpty());
		assertTrue(rules.get(1).getTriggerList().isEmpty());
		assertEquals(1, rules.get(1).getActionList().size());
		assertEquals("alice", client.getUserList().get(0).getUsername());
		assertArrayEquals(new String[] { "11111", "2" }, client.suggestRadioCodes());
	}

	@Test
	public void aDevicesCommandListIsUpdated() throws Exception {
		Device tv = client.getDevice(new String[] { "Living", "TV" });
		tv.setCommandList(client.getCommandList(tv));
		Command up = new Command();
		up.setName("VolUp");
		up.setSignalName("KEY_VOLUMEUP");
		up.setCarrierType(1);
		up.setCommandType(2);
		tv.getCommandList().add(up);
		tv.getCommandList().get(0).setSignalName("KEY_MUTE2");
		assertTrue(client.updateCommandsList(tv));
		assertEquals("KEY_MUTE2,KEY_VOLUMEUP", query("SELECT GROUP_CONCAT(signalName ORDER BY id) FROM commands"));
		tv.getCommandList().remove(0);
		tv.setCommandList(client.getCommandList(tv));
		tv.getCommandList().remove(0);
		assertTrue(client.updateCommandsList(tv));
		assertEquals("KEY_VOLUMEUP", query("SELECT GROUP_CONCAT(signalName) FROM commands"));
		sql("UPDATE commands SET name='Mute', signalName='KEY_MUTE', id=1");
	}

	@Test
	public void schedulesAreCreatedListedAndDeleted() throws Exception {
		Schedule s = new Schedule();
		s.setName("MuteLater");
		s.setObjectType(Enum_ObjectType.command);
		s.setObjectToUse(client.getCommandList(client.getDevice(new String[] { "Living", "TV" })).get(0));
		s.setDesiredState(true);
		s.setSchedulingType(Enum_SchedulingType.once);
		s.setExecutionTimestamp(Calendar.getInstance());
		s.getExecutionTimestamp().add(Calendar.HOUR, 1);
		assertTrue(client.scheduleCommand(s));
		ArrayList<Schedule> list = client.getScheduleList();
		assertEquals("MuteLater", list.get(0).getName());
		assertEquals("KEY_MUTE", ((Command) list.get(0).getObjectToUse()).getSignalName());
		assertEquals("TV", ((Command) list.get(0).getObjectToUse()).getDevice().getName());
		assertTrue(client.scheduleDelete(list.get(0)));
		assertEquals("0", query("SELECT COUNT(*) FROM schedules"));
	}

	@Test
	public void commandsAndSwitchesReachTheDevices() throws Exception {
		assertTrue(client.runCommand("Living", "TV", "Mute", false));
		assertTrue(client.switchDevice("Living", "Lamp", "1", true));
		assertTrue(client.switchRoom("Kitchen", "1", true));
		assertTrue(client.switchDeviceGroup(client.getDeviceGroupList().get(0), false, true));
		assertTrue(client.switchAll("0", true));
		assertEquals(List.of("irsend SEND_ONCE TV KEY_MUTE", "send 11111 1 1", "send 11111 3 1", "send 11111 3 0", "send 11111 3 0",
				"send 11111 1 0", "irsend SEND_ONCE TV KEY_POWER2"), stubLog());
		sql("UPDATE users SET home=0");
		assertTrue(client.setLocation(true, "home"));
		assertEquals("1", query("SELECT home FROM users"));
	}

	@Test
	public void sslConnectionsCheckTheCertificatesHostName() throws Exception {
		Settings.serverUseSsl = true;
		Settings.serverCheckSslHostname = true;
		TcpClient ssl = new TcpClient(new String[] { "localhost" }, 36736, true);
		assertTrue(ssl.connectToServer(new InetSocketAddress("localhost", 36736), 5000));
		assertArrayEquals(new String[] { "TLSv1.2" }, ((javax.net.ssl.SSLSocket) ssl.getServerSocket()).getEnabledProtocols());
		assertTrue(ssl.checkServerVersion("localhost"));
		assertTrue(ssl.authenticateToServer("alice", "secretpass"));
		assertEquals("Lamp", ssl.getDeviceList(ssl.getRoom("Living")).get(0).getName());
		ssl.disconnectFromServer();

		TcpClient other = new TcpClient(new String[] { "127.0.0.1" }, 36736, true);
		assertTrue(other.connectToServer(new InetSocketAddress("127.0.0.1", 36736), 5000));
		assertFalse(other.checkServerVersion("127.0.0.1"));
		assertEquals("Server certificate verification failed. Wrong hostname in certificate.", other.getLastErrorMessage());
		other.disconnectFromServer();
	}

	@Test
	public void failedConnectionsAndOddAnswersAreHandled() throws Exception {
		try (ServerSocket fake = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			InetSocketAddress address = new InetSocketAddress("127.0.0.1", fake.getLocalPort());
			fake.setSoTimeout(5000);
			TcpClient c = new TcpClient(new String[] { "127.0.0.1" }, fake.getLocalPort(), false);
			List<Object> notified = new ArrayList<>();
			c.addObserver((o, arg) -> notified.add(arg));
			// A failed attempt leaves the client free to connect to the next address.
			assertFalse(c.connectToServer(new InetSocketAddress("127.0.0.1", 1), 1000));
			assertTrue(c.connectToServer(address, 1000));
			try (Socket server = fake.accept()) {
				// Two lines in one packet are read one after the other.
				server.getOutputStream().write("Welcome, I speak protocol version [7]. send authentication.\nAUTH SUCCESSFULL\nWHAT\n".getBytes());
				assertTrue(c.checkServerVersion("127.0.0.1"));
				assertTrue(c.authenticateToServer("alice", "secretpass"));
				assertEquals(1, notified.size());
				// An answer the client does not know is no success.
				assertFalse(c.runCommand("Living", "TV", "Mute", false));
			}
			c.disconnectFromServer();
			assertEquals(2, notified.size());

			assertTrue(c.connectToServer(address, 1000));
			try (Socket server = fake.accept()) {
				server.getOutputStream().write("Hello\n".getBytes());
				assertFalse(c.checkServerVersion("127.0.0.1"));
				assertEquals("serverSuppliedInvalidVersionNumber", c.getLastErrorMessage());
			}
			c.disconnectFromServer();

			// The receiver ends when the server closes the connection.
			assertTrue(c.connectToServer(address, 1000));
			fake.accept().close();
			Thread receiver = new Thread(new TcpClient.Receiver(c));
			receiver.start();
			receiver.join(5000);
			assertFalse(receiver.isAlive());
		}
	}
}
