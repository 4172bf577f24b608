package com.evlevia.homecontrol;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;

/** Tests of one daemon that runs for the whole class, each starting with an empty stand-in log. */
public abstract class RunningDaemon {
	static TestDaemon daemon;

	/** Lamp and TV (with its command Mute) in Living, Fan in Kitchen, and the group Fans with Fan. */
	static void insertDevices() throws Exception {
		TestDaemon.sql("INSERT INTO devices (roomid, name, carrierCapabilities, housecode, unitcode) VALUES (1, 'Lamp', '0', '11111', '1'), (1, 'TV', '1', '', ''), (2, 'Fan', '0', '11111', '3')",
				"INSERT INTO commands (deviceId, name, carrierType, signalName, commandType) VALUES (2, 'Mute', 1, 'KEY_MUTE', 2)",
				"INSERT INTO deviceGroups (name) VALUES ('Fans')", "INSERT INTO deviceGroupsMembers VALUES (1, 3)");
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		daemon.close();
	}

	@Before
	public void clearStubLog() throws Exception {
		Files.write(TestDaemon.STUB_LOG, new byte[0]);
	}
}
