/*
 * Base class for sensors on this node: it keeps one static list of Sensor objects and fills it
 * from the database, first moving any sensor lines still held in the settings into the database.
 * startAllSensors clears the list, reloads it through readSensorsFromConfig, and starts one thread
 * per active sensor, keeping a reference to it for isAlive. stopAllSensors only sets each sensor's
 * stopRequested flag; it neither interrupts nor waits for the threads. Static helpers also prune
 * old environment rows and check messages that end in a keyed hash, and saveLastActivity stamps
 * the sensor's database row with the current time.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.CommonInterface;
import com.evlevia.homecontrol.common.Cryptography;
import com.evlevia.homecontrol.common.Diverse;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class Sensor implements Runnable, CommonInterface {
	/**
	 * The static methods replace this list with a new object, so a reference returned earlier by
	 * getSensorList keeps pointing at the old list.
	 */
	private static ArrayList<Sensor> sensorList = new ArrayList<Sensor>();
	public static ArrayList<Sensor> getSensorList() {
		return sensorList;
	}
	protected static final int sensorReadAttempts = 20;
	protected static final int sensorWaitBetweenAttempts = 4000;
	protected static final int sensorWaitTimeout = 5000;
	protected static final int daysToKeep = 31;
	/**
	 * Retention window in milliseconds: 1000 * 60 * 60 * 24 * 31 = 2,678,400,000. The 1000L
	 * literal makes the product long, which is needed because the result exceeds the int range.
	 */
	static final long difference = 1000L * 60 * 60 * 24 * daysToKeep;
	protected long id;
	protected int frequency;
	protected Room room;
	protected Node node;
	protected boolean active;
	protected String modelString;
	protected Thread threadRef = null;
	protected String sensorName; // visible in program
	protected String sensorPinOrAddress; // for communication with the sensor
	
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public Node getNode() {
		return node;
	}
	public void setNode(Node node) {
		this.node = node;
	}
	public String getModelString() {
		return modelString;
	}
	public void setModelString(String modelString) {
		this.modelString = modelString;
	}
	public Room getRoom() {
		return room;
	}
	public void setRoom(Room room) {
		this.room = room;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}
	
	public int getFrequency() {
		return frequency;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	protected static final String getTimeoutPath() {
		return "/usr/bin/timeout";
	}
	protected static final String getSudoPath() {
		return "/usr/bin/sudo";
	}
	public String getSensorName() {
		return sensorName;
	}
	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}
	public String getSensorPin() {
		return sensorPinOrAddress;
	}
	public void setSensorPin(String sensorPin) {
		this.sensorPinOrAddress = sensorPin;
	}
	/**
	 * Set by requestStop; nothing in this class reads it.
	 */
	protected boolean stopRequested = false;
	
	/**
	 * Migrates all sensors from config file to database and removes them from the config.
	 */
	public static void migrateSensorsToDatabase() {
		// The loop works on a copy because Settings.sensorArray is reassigned inside it after each
		// successful migration.
		String[] sensorArrayLocal = Settings.sensorArray.clone();
		sensorList = new ArrayList<Sensor>();
		
		if ((Settings.sensorsExisting) && (sensorArrayLocal != null) && (sensorArrayLocal.length > 0)) {		
			// Lines not yet migrated; this list is written back to the settings after each
			// success.
			ArrayList<String> sensorListToWrite = new ArrayList<String>();
			for (String entry:sensorArrayLocal) {
				sensorListToWrite.add(entry);
			}
			
			Connection conn = null;
			for (String entry:sensorArrayLocal) {
				Sensor s = null;
				// An entry has the form type/name/pin/extra. For example,
				// "Brightness/Hall/0x23/60" becomes SensorBrightness("Hall", "0x23", 60). Entries
				// with fewer than four fields are logged and skipped.
				String[] values = entry.split("/");
				if (values.length >= 4) {
					if (values[0].equalsIgnoreCase("MotionDetector")) {
						SensorMotion.directionEnum directionToMonitor;
						// For motion sensors, any fourth field other than the exact text of rising
						// is treated as falling.
						if (values[3].equals(SensorMotion.directionEnum.rising.toString())) {
							directionToMonitor = SensorMotion.directionEnum.rising;
						} else {
							directionToMonitor = SensorMotion.directionEnum.falling;
						}
						 s = new SensorMotion(values[1], values[2], directionToMonitor);
					} else if (values[0].equalsIgnoreCase("TemperatureHumidity")) {
						// A non-numeric fourth field makes parseInt throw NumberFormatException,
						// and this method does not catch it.
						s = new SensorTemperatureHumidity(values[1], values[2], null, Integer.parseInt(values[3]));
					} else if (values[0].equalsIgnoreCase("Brightness")) {
						s = new SensorBrightness(values[1], values[2], Integer.parseInt(values[3]));
					} else {
						continue; // unknown type: the entry stays in the configuration
					}
					
					// Migrated sensors get this node, named in the settings, and that node's room.
					s.setNode(new Node(Settings.nodeName));
					s.setRoom(s.getNode().getRoom());
					
					// One connection is fetched lazily, on the first recognised entry, and reused
					// for all later ones.
					if (conn == null) conn = DatabaseHandler.getInstance().getConnection();
					try {
						// Turning off auto-commit makes the insert done by create() and the
						// settings save succeed or fail together: the insert is committed only if
						// saveSettings succeeds, and rolled back otherwise.
						conn.setAutoCommit(false);
						if (s.create()) {
							/* Remove migrated line of commands from configuration file */
							for (int i = 0; i < sensorListToWrite.size(); i++) {
								// Removes only the first remaining line that contains both the
								// sensor name and the type text, matched as substrings.
								if (sensorListToWrite.get(i).contains(s.getSensorName())) {
									if (sensorListToWrite.get(i).contains(values[0])) {
										sensorListToWrite.remove(i);
										break;
									}
								}
							}
							
							Settings.sensorArray = (String[]) sensorListToWrite.toArray(new String[sensorListToWrite.size()]);
							
							if (Settings.saveSettings()) {
								conn.commit();
								Miscellaneous.logEvent("Sensor " + s.getSensorName() + " migrated to database.", 3);
							} else {
								Miscellaneous.logEvent("Error migrating sensor " + s.getSensorName() + " to database.", 3);
								conn.rollback();
							}
						}
						conn.setAutoCommit(true);
					} catch (SQLException e) {
						Miscellaneous.logEvent("Error migrating sensor " + s.getSensorName() + " to database: " + Miscellaneous.getStackTraceAsString(e), 3);
					}
				} else {
					Miscellaneous.logEvent("Invalid sensor definition.", 1);
				}
			}
			
			// The flag is cleared only when every line has been removed. Lines with an unknown
			// type stay in the settings, so migration is tried again on the next load.
			if ((Settings.sensorArray != null) && (Settings.sensorArray.length == 0)) {
				Settings.sensorsExisting = false;
				if (Settings.saveSettings()) {
					Miscellaneous.logEvent("Sensor migration to database complete (on node " + Settings.nodeName + ").", 1);
				}
			}
		}
	}
	
	/**
	 * Reads all configured sensors into a new sensor list
	 */
	public static void readSensorsFromConfig() {
		// Starts from an empty list; migrateSensorsToDatabase resets it again.
		sensorList = new ArrayList<Sensor>();
		
		if ((Settings.sensorsExisting) && (Settings.sensorArray != null) && (Settings.sensorArray.length > 0)) {
			migrateSensorsToDatabase();
		}
		
		/* Read sensors from database */
		Connection conn = DatabaseHandler.getInstance().getConnection();
		try {
			// Loads only the sensors assigned to this node's database id.
			PreparedStatement prepStatement = conn.prepareStatement("SELECT * FROM sensors WHERE responsiblenode=?");
			prepStatement.setLong(1, TcpServer.getNodeDatabaseId());
			Miscellaneous.logEvent(prepStatement.toString(), 5);
			ResultSet res = prepStatement.executeQuery();
			while (res.next()) {
				Sensor s = null;
				long id = res.getLong("id");
				int sensorType = res.getInt("sensortype");
				String sensorName = res.getString("name");
				Room room = new Room(res.getLong("roomid"), false);
				String sensorModel = res.getString("modelString");
				// These type codes match those returned by getSensorTypeInt: 1 motion, 2
				// temperature/humidity, 3 brightness.
				switch (sensorType) {
				case 1:
					SensorMotion.directionEnum directionToMonitor;
					if (res.getString("direction").equals(SensorMotion.directionEnum.rising.toString())) {
						directionToMonitor = SensorMotion.directionEnum.rising;
					} else {
						directionToMonitor = SensorMotion.directionEnum.falling;
					}
					s = new SensorMotion(sensorName, res.getString("pinOrAddress"), directionToMonitor);
					break;
				case 2:
					s = new SensorTemperatureHumidity(sensorName, res.getString("pinOrAddress"), sensorModel, res.getInt("frequency"));
					break;
				case 3:
					s = new SensorBrightness(sensorName, res.getString("pinOrAddress"), res.getInt("frequency"));
					break;
				default:
					Miscellaneous.logEvent("Unknown sensor type in database: " + String.valueOf(sensorType) + ". Maybe your homecontrol version is older than the database?", 2);
					// Rows with an unknown type are skipped, so the rest of the result set is
					// still read.
					continue;
				}
				s.setActive(Diverse.intToBool(res.getInt("active")));
				s.setRoom(room);
				s.setId(id);
				sensorList.add(s);
			}
		} catch (SQLException e) {
			Miscellaneous.logEvent("Error reading sensors from database: " + Miscellaneous.getStackTraceAsString(e), 2);
		}
	}
	public Sensor(String name, String pinOrAddress) {
		sensorName = name;
		sensorPinOrAddress = pinOrAddress;
	}
	/**
	 * Linear search by database id; returns null when no sensor matches.
	 */
	public static Sensor getSensor(long id) {
		for (Sensor s:sensorList) {
			if (s.getId() == id) return s;
		}
		return null;
	}
	/**
	 * Start observer threads on all defined sensors
	 */
	public static void startAllSensors() {
		/* Clear old ones */
		sensorList.clear();
		
		/* Fill list again */
		readSensorsFromConfig();
		
		// Only active sensors get a thread. Storing it in threadRef lets isAlive report on it
		// later.
		for (Sensor s:sensorList) {
			if (s.isActive()) {
				Thread t = new Thread(s);
				s.threadRef = t;
				t.setName("Thread-Sensorthread " + s.getSensorName() + " (PIN: " + s.getSensorPin() + ")");
				t.start();
			}
		}
	}
	/**
	 * Stop all sensor worker threads, if running
	 */
	public static void stopAllSensors() {
		for (Sensor sensor:sensorList) {
			sensor.requestStop();
		}
	}
	public void requestStop() {
		stopRequested = true;
	}
	
	/**
	 * Removes all environment values that are older than 31 days
	 */
	public static void cleanupOldEnvironmentValues() {
		// The delete runs with a probability of about 1%, so roughly one call in a hundred
		// actually prunes the table.
		if (Math.random() < 0.01) {
			try {
				String query = "DELETE FROM environment WHERE timestamp < ?";
				
				PreparedStatement preparedStmt = DatabaseHandler.getInstance().getConnection().prepareStatement(query);
				Calendar now = Calendar.getInstance();
				long currentTimestamp = now.getTimeInMillis();
				// Rows whose millisecond timestamp is more than 31 days older than now are
				// deleted.
				long limit = currentTimestamp - difference;
				preparedStmt.setLong(1, limit);
			
				Miscellaneous.logEvent("Cleaning up old environment values. Current timestamp: " + String.valueOf(currentTimestamp)
						+ ". Difference: " + String.valueOf(difference) 
						+ ". Used SQL command: " + preparedStmt.toString(),
						4);
			      
			    // execute the preparedstatement
			    long numAffectedRows = preparedStmt.executeUpdate();
			    Miscellaneous.logEvent("AMOUNT OF DELETED ENVIRONMENT ROWS: " + numAffectedRows, 5);
			} catch (Exception e) {
				// Any exception, not only SQLException, is logged here and not passed on to the
				// caller.
				Miscellaneous.logEvent("Error cleaning up old environment values: " + Miscellaneous.getStackTraceAsString(e), 4);
			}
		}
	}
	
	/**
	 * Compares the exact class, so a further subclass of one of these types gets 0.
	 */
	public int getSensorTypeInt() {
		int sensorType = 0;
		if (this.getClass().equals(SensorMotion.class)) {
			sensorType = 1;
		} else if (this.getClass().equals(SensorTemperatureHumidity.class)) {
			sensorType = 2;
		} else if (this.getClass().equals(SensorBrightness.class)) {
			sensorType = 3;
		}
		return sensorType;
	}

	@Override
	public boolean create() {
		return false;
	}
	@Override
	public boolean change() {
		return false;
	}
	@Override
	public boolean delete() {
		return false;
	}
	@Override
	public boolean readFromDB() {
		Connection conn = DatabaseHandler.getInstance().getConnection();
		// Only a positive id is looked up. The method returns true only when the row exists, and
		// then takes the room from its roomid column.
		if (this.getId() > 0) {
			try {
				String query = "SELECT * FROM sensors WHERE sensors.id=?";
				PreparedStatement preparedStmt;
				
				preparedStmt = conn.prepareStatement(query);
				preparedStmt.setLong(1, this.getId());
			    
			    ResultSet res = preparedStmt.executeQuery();
			    if (res.next()) {
			    	this.setRoom(new Room(res.getString("sensors.roomid")));
			    	return true;
			    } else {
			    	return false;
			    }
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
		}
		return false;
	}
	
	/**
	 * Returns false when no thread was ever started for this sensor.
	 */
	public boolean isAlive() {
		if (threadRef != null) {
			return threadRef.isAlive();
		} else {
			return false;
		}
	}
	
	/**
	 * Does nothing here; startAllSensors passes the sensor to a Thread, which calls this method.
	 */
	public void run() {
		;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two sensors are equal when their ids match, whatever their class. The argument is cast
		// directly, so it must be a Sensor.
		Sensor comparison = (Sensor) obj;
		if (this.getId() == comparison.getId()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The page must contain both markers, with the start marker before the end marker. The text
	 * strictly between them is returned.
	 */
	public static String cutMachineDataFromWebpage(String webpage) {
		String startmarker = "<!-- startMarker ";
		String endmarker = " endMarker -->";
		return webpage.substring(webpage.indexOf(startmarker) + startmarker.length(), webpage.indexOf(endmarker));
	}
	
	/**
	 * Checks if a hash value matches the calculated one of the rest of the string.
	 * @param message To be authenticated
	 * @return true, if authentication was successful, false otherwise
	 */
	public static boolean authenticateMessage(String message) {
		// The hash follows the last semicolon, so the payload itself may contain semicolons. For
		// example, "a;b;XYZ" gives the payload "a;b" and the hash "XYZ".
		int lastIndexOfSemikolon = message.lastIndexOf(';');
		if (lastIndexOfSemikolon < 0) {
			Miscellaneous.logEvent("Message could not be authenticated, it has no hash: " + message, 3);
			return false;
		}

		String messageItself = message.substring(0, lastIndexOfSemikolon);
		String deliveredHashValue = message.substring(lastIndexOfSemikolon + 1);
		String calculatedHashValue;
		
		try {
			// The hash is computed over the payload with the shared encryption key appended, so
			// only senders that know the key can produce a match.
			calculatedHashValue = Cryptography.getHash(messageItself + Settings.encryptionKey);
		} catch (NoSuchAlgorithmException e) {
			Miscellaneous.logEvent("Message could not be authenticated due to a failure in the authentication module: " + Miscellaneous.getStackTraceAsString(e), 3);
			return false;
		}
		
		// An empty delivered or computed hash is always rejected, even if both are empty.
		boolean result = ((deliveredHashValue.length() > 0) && (calculatedHashValue.length() > 0) && (deliveredHashValue.equals(calculatedHashValue)));
		if (result) {
			Miscellaneous.logEvent("Message authenticated successfully.", 5);
		} else {
			Miscellaneous.logEvent("Message could not be authenticated: " + message, 3);
		}
		return result;
	}
	
	public String toString() {
		// Needs a room to be set; the room name is read directly from it.
		return getClass().getSimpleName() + " sensor " + sensorName + " in " + getRoom().getName();
	}
	
	protected boolean saveLastActivity() {
		long currentTimestamp = Calendar.getInstance().getTimeInMillis();		
		// The update runs only when this node's room has a positive id; otherwise a warning is
		// logged and false is returned.
		if (Settings.nodeRoom.getId() > 0) {
			String query = "UPDATE sensors SET sensors.lastActivity=? WHERE sensors.id=?";
			Connection conn = DatabaseHandler.getInstance().getConnection();
			// try-with-resources closes the statement on both success and failure.
			try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
				preparedStmt.setLong(1, currentTimestamp);
				preparedStmt.setLong(2, this.getId());
				Miscellaneous.logEvent(preparedStmt.toString(), 5);
				long numAffectedRows = preparedStmt.executeUpdate();
				Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
				// Returns true only if a row with this sensor's id existed and was updated.
				if (numAffectedRows > 0) {
					return true;
				} else {
					return false;
				}
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				return false;
			}
		} else {
			Miscellaneous.logEvent("Room of this node is unknown. Can't update last activity timestamp in database.", 2);
			return false;
		}
	}
}
