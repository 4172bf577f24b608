/*
 * Extends the S20 device with a MAC address and IP address stored in the devices table, and with
 * an optional background watchdog. Building a device by id loads its fields, then its MAC and IP,
 * then calls deviceLoaded, which starts the watchdog when the static useWatchdog flag is set. The
 * watchdog thread broadcasts an S20 query every 600 seconds and matches each reply to a stored
 * device by MAC through getByMacAddress. It writes back state changes through saveState and IP
 * changes through change. useWatchdog and the watchdog's running and stop flags are static, so all
 * instances share them.
 */
package com.evlevia.homecontrol.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DeviceS20HC extends DeviceS20 {

	/**
	 * Static, so calling setUseWatchdog on any instance affects all of them, but only devices
	 * whose deviceLoaded runs afterwards start a watchdog.
	 */
	protected static boolean useWatchdog = false;
	/**
	 * Seconds between scans; run multiplies it by 1000 for Thread.sleep, so 600 gives 600000 ms.
	 */
	protected static final int watchDogInterval = 600;
	protected DeviceS20Watchdog watchdog;

	public boolean isUseWatchdog() {
		return useWatchdog;
	}

	public void setUseWatchdog(boolean useWatchdog) {
		DeviceS20HC.useWatchdog = useWatchdog;
	}

	/**
	 * The id must be set first because loadAdditionalProperties queries by it; deviceLoaded runs
	 * last, once the fields are filled.
	 */
	public DeviceS20HC(long id) {
		setId(id);
		readFromDB();
		loadAdditionalProperties();
		deviceLoaded();
	}

	/**
	 * Reads the MAC and IP address of this device from the database.
	 * @return true on success, false otherwise
	 */
	public boolean loadAdditionalProperties() {
		Connection conn = DatabaseHandler.getInstance().getConnection();
		try {
			PreparedStatement prep = conn.prepareStatement("SELECT devices.macAddress, devices.ipAddress FROM devices WHERE devices.id=?");
			prep.setLong(1, this.getId());
			Miscellaneous.logEvent(prep.toString(), 5);
			ResultSet res = prep.executeQuery();
			// Normally, only one record is available for an ID
			while (res.next()) {
				setMacAddress(res.getString("devices.macAddress"));
				String ip = res.getString("devices.ipAddress");
				// A null ipAddress column leaves the current IP as it is, and so does an address
				// that cannot be resolved.
				if (ip != null) {
					try {
						setIpAddress(InetAddress.getByName(ip));
					} catch (UnknownHostException e) {
						
					}
				}
			}
			// Returns true whenever the query ran, even if no row matched the id.
			return true;
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
			return false;
		}
	}

	public DeviceS20HC() {
		deviceLoaded();
	}

	static class DeviceS20Watchdog implements Runnable {

		static InetAddress broadcastAddress;

		/**
		 * Once requestStop sets this, the loop ends after its current sleep.
		 */
		static boolean stopRequested = false;

		static boolean oneWatchDogRunning;

		public static boolean isOneWatchDogRunning() {
			return oneWatchDogRunning;
		}

		public void requestStop() {
			stopRequested = true;
		}

		public void startWatchdog() {
			if (!isOneWatchDogRunning()) {
				Thread t = new Thread(this);
				t.setName("Thread-deviceS20Watchdog");
				t.start();
			}
		}

		@Override
		public void run() {
			// Only run sets this flag, so a watchdog started while another one is looping returns
			// at once.
			if (oneWatchDogRunning == false) {
				Miscellaneous.logEvent("Starting S20 watchdog.", 4);
				oneWatchDogRunning = true;
				try {
					// Resolved once and cached statically; if resolution fails, the address stays
					// null.
					if (broadcastAddress == null) {
						broadcastAddress = InetAddress.getByName(DeviceS20.broadcastAddress);
					}
				} catch (Exception e) {
				}
				// A do-while loop, so one scan always runs before stopRequested is checked.
				do {
					Miscellaneous.logEvent("S20 watchdog run...", 4);
					try {
						ArrayList<DeviceS20> devList = DeviceS20.queryDevice(broadcastAddress);
						for (DeviceS20 discoveredDevice : devList) {
							DeviceS20 dbDevice = getByMacAddress(discoveredDevice.getMacAddress());
							// Example: the database says off and the device reports on, so "turned
							// on from the outside" is logged and the new state is saved.
							if (dbDevice != null && dbDevice.state != discoveredDevice.getState()) {
								String stateString;
								if (discoveredDevice.getState()) {
									stateString = "on";
								} else {
									stateString = "off";
								}
								Miscellaneous.logEvent("Device " + dbDevice.getName() + " has been turned " + stateString + " from the outside. Updating its status in the database.", 4);
								dbDevice.setState(discoveredDevice.getState());
								dbDevice.saveState();
							}
							// A changed IP is stored by calling change(), which also rewrites the
							// MAC.
							if (discoveredDevice.getIpAddress().equals(dbDevice.getIpAddress()) == false
								||	(dbDevice.getIpAddress() == null)) {
								dbDevice.setIpAddress(discoveredDevice.getIpAddress());
								dbDevice.change();
							}
						}
					} catch (Exception e) {
						Miscellaneous.logEvent("Error in OrviboS20 watchdog run: " + Miscellaneous.getStackTraceAsString(e), 3);
					}
					Miscellaneous.logEvent("S20 watchdog run finished.", 4);
					try {
						Thread.sleep(watchDogInterval * 1000);
					} catch (Exception e) {
					}
				} while (stopRequested == false);
			}
		}

	}

	public void deviceLoaded() {
		if (useWatchdog) {
			if (watchdog == null) {
				watchdog = new DeviceS20Watchdog();
			}
			watchdog.startWatchdog();
		}
	}

	/**
	 * Builds a device from the first row matching the MAC, and only if its comma-separated
	 * carrierCapabilities contain carrierTypeOrviboS20; for example, "1,4" becomes [1, 4]. Returns
	 * null otherwise, and on errors, which are logged. The new device's constructor runs
	 * deviceLoaded.
	 */
	public static DeviceS20 getByMacAddress(String macAddress) {
		DeviceS20 d = null;
		try {
			Connection conn = DatabaseHandler.getInstance().getConnection();
			PreparedStatement st = conn.prepareStatement("SELECT devices.id, devices.carrierCapabilities FROM devices WHERE devices.macAddress=?");
			st.setString(1, macAddress);
			ResultSet res = st.executeQuery();
			while (res.next()) {
				String[] capabilities = res.getString("devices.carrierCapabilities").split(",");
				ArrayList<Integer> capListInt = new ArrayList<Integer>();
				// Convert to int...
				for (String s: capabilities) {
					capListInt.add(Integer.parseInt(s));
				}
				long idFound = res.getLong("devices.id");
				if (capListInt.contains(carrierTypeOrviboS20)) {
					d = new DeviceS20HC(idFound);
				}
				return d;
			}
		} catch (Exception e) {
			Miscellaneous.logEvent("Error reading device: " + Miscellaneous.getStackTraceAsString(e), 3);
		}
		return d;
	}

	@Override
	public boolean change() {
		boolean success;
		success = super.change();
		if (success) {
			// No superclass failure
			long numAffectedRows = 0;
			try {
				String query = "UPDATE devices SET macAddress=?, ipAddress=? WHERE id=?";
				// create the java statement
				PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
				preparedStmt.setString(1, this.getMacAddress());
				// A null IP is stored as SQL NULL; otherwise the textual address is stored.
				preparedStmt.setString(2, this.getIpAddress() == null ? null : this.getIpAddress().getHostAddress());
				preparedStmt.setLong(3, this.getId());
				Miscellaneous.logEvent(preparedStmt.toString(), 5);
				// execute the preparedstatement
				numAffectedRows = preparedStmt.executeUpdate();
				Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
				if (numAffectedRows > 0) {
					ClientHandler.setChangeBit(true);
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				ClientHandler.getInstance().setLastError(e.getMessage());
				return false;
			}
		} else {
			Miscellaneous.logEvent("Parent device class change() failed. Not attempting to update Orvibo specific fields.", 1);
			return false;
		}
	}

	static void log(String text) {
			Miscellaneous.logEvent(text, 3);
	}

}
