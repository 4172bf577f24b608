/*
 * Drives a simulated S20 socket through the daemon's line API and checks that both the simulator's
 * state file and the devices table follow each switch. setUp writes the state file, starts the
 * simulator in the hc-s20 namespace with that file and inserts the Socket device. Each test starts
 * the daemon itself, so a test can change settings or the socket's state before the daemon first
 * reads them. tearDown stops the daemon and then the simulator.
 */
package com.evlevia.homecontrol;

import static com.evlevia.homecontrol.TestDaemon.query;
import static com.evlevia.homecontrol.TestDaemon.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlevia.homecontrol.TestDaemon.Line;

/**
 * An Orvibo S20 socket, played by stubs/s20sim.py at 10.77.0.2, switched by a daemon in the
 * namespace hc-node of stubs/s20-netns.sh, whose API is reachable here on port 36795.
 */
public class S20Test {
	TestDaemon daemon;
	Process socket;
	Path state;

	@Before
	public void setUp() throws Exception {
		daemon = TestDaemon.standard("node1", 36795, "listenPortPlain=36735");
		// Set before start, because the command line is built at start and gets the ip netns exec
		// prefix only when netns is not null; the maintenance commands that standard() already ran
		// used this machine's namespace.
		daemon.netns = "hc-node";
		state = daemon.dir.resolve("socket-state");
		// The socket begins switched off; the simulator reads and writes this file as its relay
		// state.
		Files.writeString(state, "0");
		// The simulator gets the MAC address, a name and the state file, and its output goes to
		// s20sim.out in the daemon's directory.
		socket = new ProcessBuilder("ip", "netns", "exec", "hc-s20", "/usr/bin/python3", TestDaemon.PROJECT.resolve("stubs/s20sim.py").toString(),
				"accf23aabbcc", "Plug", state.toString()).redirectErrorStream(true).redirectOutput(daemon.dir.resolve("s20sim.out").toFile()).start();
		// Room id 1 is Living, inserted by standard(); the socket has no housecode or unitcode and
		// is found by its MAC and IP address instead.
		sql("INSERT INTO devices (roomid, name, carrierCapabilities, housecode, unitcode, macAddress, ipAddress) VALUES (1, 'Socket', '2', '', '', 'accf23aabbcc', '10.77.0.2')");
	}

	@After
	public void tearDown() throws Exception {
		daemon.close();
		socket.destroy();
	}

	@Test
	public void theSocketIsSwitchedOnAndOffAlsoWithItsRoom() throws Exception {
		daemon.start();
		try (Line l = daemon.login("alice", "secretpass")) {
			assertTrue(l.ask("DEVICE.GET(Living.Socket)").startsWith("DEVICE(Living.Socket):1;diSocket;di"));
			// A desired state of 1 must reach the socket's state file and the stored device state
			// alike.
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCH):Living.Socket;commSep1;commSep0"));
			assertEquals("1", Files.readString(state));
			assertEquals("1", query("SELECT state FROM devices WHERE name='Socket'"));
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCH):Living.Socket;commSep0;commSep0"));
			assertEquals("0", Files.readString(state));
			assertEquals("0", query("SELECT state FROM devices WHERE name='Socket'"));
			// The room Living holds the socket, so switching the room on sets the file back to 1.
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCHROOM):Living;commSep1;commSep0"));
			assertEquals("1", Files.readString(state));
		}
	}

	@Test
	public void theWatchdogStoresAStateChangedAtTheSocket() throws Exception {
		// Changed before start so the daemon sees the watchdog setting when it loads the device.
		sql("UPDATE settings SET settingValue='true' WHERE settingName='s20useWatchdog'");
		// The socket is on while the daemon has not switched it, so only the watchdog can bring
		// the 1 into the database.
		Files.writeString(state, "1");
		daemon.start();
		try (Line l = daemon.login("alice", "secretpass")) {
			// Loading the device starts the watchdog, which runs at once.
			assertTrue(l.ask("DEVICE.GET(Living.Socket)").contains(";diSocket;di;di;di0;"));
		}
		// The watchdog may take time to report, so the stored state is polled for up to 60
		// seconds.
		assertTrue(TestDaemon.waitFor(60, () -> "1".equals(query("SELECT state FROM devices WHERE name='Socket'"))));
	}
}
