/*
 * Holds the server's configuration in public static fields that the rest of the program reads
 * directly. loadSettings first fills the file-backed fields from the ini file through
 * initializeLocalSettings. When the file is missing and initialization is allowed, it first
 * creates the file from defaults via saveSettings. If requested, it then overlays shared settings
 * from the database settings table, builds the relay server list from the nodes table and resolves
 * this node's room through readRoom. saveSettings writes only the file-backed fields back, and the
 * default_ constants supply most fallbacks.
 */
package com.evlevia.homecontrol.server;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Every member is static, so callers use the class without instances and all of them share one
 * configuration.
 */
public class Settings {

	// start settings
	// logger settings
	static final String logFileName = "HomeControlLogFile.txt";
	static final int logFilesAmount = 1;
	// logMaxSize is not yet initialized at this point
	static final int maxLogSize = (Settings.logMaxSize * 1024 * 1024);
	static final boolean logAppend = true;

	/**
	 * loadSettings fills the listen ports, SSL flags, keystore, database, nodeName and sensor
	 * fields from the ini file. It fills most of the rest from the settings table,
	 * serverRelayServers and nodeRoom from the nodes table.
	 */
	public static int listenPortPlain;
	public static int listenPortSsl;
	public static int webserverPortPlain;
	public static int webserverPortSsl;
	public static int sensorUdpWatchPort;
	public static boolean useSsl;
	public static boolean usePlain;
	public static boolean useWebserverSsl;
	public static boolean useWebserverPlain;
	public static boolean sslDebug;
	public static String keystoreFilename;
	public static String keystorePassword;
	public static int switchRoomDelay;
	public static String temperatureUnit;
	public static int maximumLoggedInUsers;
	public static int switchAttempts;
	public static String dateFormat;
	public static boolean s20useWatchdog;
	public static int s20watchdogInterval;
	/**
	 * Starts at 5 and keeps that value until a database load finds a logLevel row; an empty value
	 * in that row gives default_logLevel, which is 3.
	 */
	public static int logLevel = 5;
	/**
	 * Only the database load updates this; the ini file never carries it.
	 */
	public static int logMaxSize = 5;
	public static String authenticationMode;
	/**
	 * Filled by splitting the database value on ';', so "a;b" gives two hosts; an empty value
	 * gives the empty default array.
	 */
	public static String[] ldapHosts;
	public static boolean ldapUseSsl;
	public static String ldapDomain;
	public static String ldapBasePath;
	public static String ldapMemberGroup;
	public static String ldapUserAttribute;
	public static String ldapMailAttribute;
	public static int ldapCacheRefresh;
	public static boolean sensorsExisting;
	/**
	 * Comes from the ini key sensorArray split on ';'; an absent key gives an empty array, while a
	 * present but empty value gives one empty entry.
	 */
	public static String[] sensorArray;

	public static boolean serverRelay;
	public static boolean serverRelayUseSsl;
	/**
	 * Rebuilt from the nodes table as name:relayPort entries for every node other than nodeName,
	 * not from the settings table.
	 */
	public static String[] serverRelayServers;
	public static String serverRelayPsk;
	public static int serverRelayClientTimeout;
	/**
	 * Although declared long, it is read with Integer.parseInt, so the stored value must fit the
	 * int range.
	 */
	public static long serverRelayAutoDisconnectTime;
	public static String encryptionKey;

	/**
	 * List form of the database host; when the file supplies no list, it becomes a one-entry array
	 * holding databaseServerName.
	 */
	public static String[] databaseServerNames;
	public static String databaseServerName;
	public static String databaseUsername;
	public static String databasePassword;
	public static String databaseName;
	public static String databasePort;

	public static boolean notificationsEnabled;
	public static int notificationVerbosity;
	public static String notificationFromAddress;
	public static String notificationToAddress;
	public static String notificationMailServer;
	public static int notificationMailServerPort;
	public static String notificationEncryptionType;
	public static boolean notificationAuthenticate;
	public static String notificationUsername;
	public static String notificationPassword;

	public static String nodeName;
	/**
	 * Set by readRoom from the nodes row whose name equals nodeName; stays unchanged when no row
	 * matches or the query fails.
	 */
	public static Room nodeRoom;

	// end

	// start default settings
	// connect settings
	public static final int default_listenPortPlain = 36735;
	public static final int default_listenPortSsl = 36736;
	public static final int default_webserverPortPlain = 36737;
	public static final int default_webserverPortSsl = 36738;
	public static final int default_sensorUdpWatchPort = 36739;
	public static final boolean default_useSsl = false;
	public static final boolean default_usePlain = true;
	public static final boolean default_useWebserverSsl = false;
	public static final boolean default_useWebserverPlain = false;
	public static final boolean default_sslDebug = false;
	public static final String default_keystoreFilename = "keystore.jks";
	public static final String default_keystorePassword = "keystorePassword";
	public static final int default_switchRoomDelay = 0;
	public static final String default_temperatureUnit = "°C";
	public static final int default_maximumLoggedInUsers = 5;
	public static final int default_switchAttempts = 2;
	public static final String default_dateFormat = "dd.MM.yyyy HH:mm:ss:SSSS";
	public static final boolean default_s20useWatchdog = false;
	public static final int default_s20watchdogInterval = 600;
	/**
	 * Applied only when the settings table holds a logLevel row with an empty value.
	 */
	public static final int default_logLevel = 3;
	public static final int default_logMaxSize = 5;
	public static final String default_authenticationMode = "ldap";
	public static final String[] default_ldapHosts = new String[0];
	public static final boolean default_ldapUseSsl = true;
	public static final String default_ldapDomain = "DOMAINNAME";
	public static final String default_ldapBasePath = "CN=Users,DC=my,DC=domain,DC=name";
	public static final String default_ldapMemberGroup = "CN=HomeControl,CN=Users,DC=my,DC=domain,DC=name";
	public static final String default_ldapUserAttribute = "samAccountName";
	public static final String default_ldapMailAttribute = "mail";
	public static final int default_ldapCacheRefresh = 60;
	public static final boolean default_sensorsExisting = false;
	public static final ArrayList<String> default_sensorArray = new ArrayList<String>();

	public static final boolean default_serverRelay = false;
	public static final boolean default_serverRelayUseSsl = false;
	/**
	 * Built from the plain listen port, giving "server:36735"; used as the relay list when a node
	 * row has an empty name or the nodes query fails.
	 */
	public static final String default_serverRelayServers = "server:"
			+ default_listenPortPlain;
	public static final String default_serverRelayPsk = "choose_a_password";
	public static final int default_serverRelayClientTimeout = 5000;
	public static final long default_serverRelayAutoDisconnectTime = 60000;
	public static final String default_encryptionKey = "choose_a_password";

	public static final String[] default_databaseServerNames = new String[0];
	public static final String default_databaseServerName = "servername";
	public static final String default_databaseUsername = "homecontrol";
	public static final String default_databasePassword = "password";
	public static final String default_databaseName = "homecontrol";
	public static final String default_databasePort = "3306";

	public static final boolean default_notificationsEnabled = true;
	public static final int default_notificationVerbosity = 2;
	public static final String default_notificationFromAddress = "admin@localhost.com";
	public static final String default_notificationToAddress = "admin@localhost.com";
	public static final String default_notificationMailServer = "smtp.host.com";
	public static final int default_notificationMailServerPort = 25;
	public static final String default_notificationEncryptionType = "starttls";
	public static final boolean default_notificationAuthenticate = false;
	public static final String default_notificationUsername = "smtpUsername";
	public static final String default_notificationPassword = "smtpPassword";

	public static final String default_nodeName = "homecontrolX";

	// end

	// start private members
	private static String settingsFileName = "HomeControl-settings.ini";

	// end

	/*
	 * =================================================== Static Functions
	 * ========================================= ===================
	 */

	public static boolean loadSettings(boolean includeSettingsFromDatabase,
			boolean initializeIfNecessary) {
		// Returns false only when the file is missing and initializeIfNecessary is false, or when
		// the database schema is outdated. Read errors and SQL errors are logged and the method
		// still returns true, while an unparsable number propagates as an exception.
		Miscellaneous.logEvent("Loading settings...", 3);

		Properties prop = new Properties();
		try {
			// A missing file jumps to the first catch and any other read error to the second;
			// either way, the fields later fall back to defaults for keys that were not read.
			prop.load(new FileInputStream(settingsFileName));
		} catch (FileNotFoundException e) {
			if (!initializeIfNecessary) {
				Miscellaneous
						.logEvent(
								"No settings file. Initialization was deactivated. Use -generateConfig parameter to create it.",
								2);
				return false;

			} else {
				// With prop still empty, this sets every file-backed field to its default, so
				// saveSettings has non-null values to write.
				initializeLocalSettings(prop);
				Miscellaneous.logEvent(
						"No settings file. Creating one...",
						2);
				if (saveSettings()) {
					// Re-reads the freshly written file with initialization switched off, so a
					// second missing file logs and returns instead of recursing; afterwards this
					// call carries on below with its own empty prop.
					loadSettings(includeSettingsFromDatabase, false);
				}
			}

		} catch (IOException e) {
			Miscellaneous.logEvent("Error loading settings file:",
					1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e),
					1);
		}

		// local settings
		initializeLocalSettings(prop);

		// global settings from database
		if (includeSettingsFromDatabase) {
			// Refuses to read the settings table from an outdated schema; the file-backed fields
			// are already set by this point.
			if (!DatabaseHandler.isDatabaseLatestVersion()) {
				Miscellaneous
						.logEvent(
								"Database version is not up-to-date. Update it to the latest level first.",
								1);
				return false;
			}
			Connection conn = DatabaseHandler.getInstance().getConnection();
			try {
				Statement st = conn.createStatement();
				String query = "SELECT * FROM settings";
				ResultSet res = st.executeQuery(query);
				// Each row names one setting; names matching no case are ignored, and if a name
				// repeats, the last row read wins.
				while (res.next()) {
					switch (res.getString("settings.settingName")) {
					case "switchRoomDelay":
						// An empty value selects the matching default. A non-numeric value makes
						// Integer.parseInt throw NumberFormatException, which the SQLException
						// handler below does not catch, so loadSettings ends with that exception.
						if (res.getString("settings.settingValue").length() > 0) {
							switchRoomDelay = Integer.parseInt(res
									.getString("settings.settingValue"));
						} else {
							switchRoomDelay = default_switchRoomDelay;
						}
						break;
					case "temperatureUnit":
						if (res.getString("settings.settingValue").length() > 0) {
							temperatureUnit = res
									.getString("settings.settingValue");
						} else {
							temperatureUnit = default_temperatureUnit;
						}
						break;
					case "maximumLoggedInUsers":
						if (res.getString("settings.settingValue").length() > 0) {
							maximumLoggedInUsers = Integer.parseInt(res
									.getString("settings.settingValue"));
						} else {
							maximumLoggedInUsers = default_maximumLoggedInUsers;
						}
						break;
					case "switchAttempts":
						if (res.getString("settings.settingValue").length() > 0) {
							switchAttempts = Integer.parseInt(res
									.getString("settings.settingValue"));
						} else {
							switchAttempts = default_switchAttempts;
						}
						break;
					case "dateFormat":
						if (res.getString("settings.settingValue").length() > 0) {
							dateFormat = res.getString("settings.settingValue");
						} else {
							dateFormat = default_dateFormat;
						}
						break;
					case "s20useWatchdog":
						if (res.getString("settings.settingValue").length() > 0) {
							s20useWatchdog = Boolean.parseBoolean(res
									.getString("settings.settingValue"));
						} else {
							s20useWatchdog = default_s20useWatchdog;
						}
						break;
					case "s20watchdogInterval":
						if (res.getString("settings.settingValue").length() > 0) {
							// Read with getInt rather than Integer.parseInt, so the JDBC driver
							// performs the conversion from the stored value.
							s20watchdogInterval = res
									.getInt("settings.settingValue");
						} else {
							s20watchdogInterval = default_s20watchdogInterval;
						}
						break;
					case "sensorUdpWatchPort":
						if (res.getString("settings.settingValue").length() > 0) {
							sensorUdpWatchPort = Integer.parseInt(res
									.getString("settings.settingValue"));
						} else {
							sensorUdpWatchPort = default_sensorUdpWatchPort;
						}
						break;
					case "logLevel":
						if (res.getString("settings.settingValue").length() > 0) {
							logLevel = res.getInt("settings.settingValue");
						} else {
							logLevel = default_logLevel;
						}
						break;
					case "logMaxSize":
						if (res.getString("settings.settingValue").length() > 0) {
							logMaxSize = res.getInt("settings.settingValue");
						} else {
							logMaxSize = default_logMaxSize;
						}
						break;
					case "authenticationMode":
						if (res.getString("settings.settingValue").length() > 0) {
							authenticationMode = res
									.getString("settings.settingValue");
						} else {
							authenticationMode = default_authenticationMode;
						}
						break;
					case "ldapHosts":
						if (res.getString("settings.settingValue").length() > 0) {
							// Splits on ';', e.g. "ldap1;ldap2" gives two entries, tried as
							// separate hosts by whoever reads ldapHosts.
							ldapHosts = res.getString("settings.settingValue")
									.split(";");
						} else {
							ldapHosts = default_ldapHosts;
						}
						break;
					case "ldapUseSsl":
						if (res.getString("settings.settingValue").length() > 0) {
							ldapUseSsl = Boolean.parseBoolean(res
									.getString("settings.settingValue"));
						} else {
							ldapUseSsl = default_ldapUseSsl;
						}
						break;
					case "ldapDomain":
						if (res.getString("settings.settingValue").length() > 0) {
							ldapDomain = res.getString("settings.settingValue");
						} else {
							ldapDomain = default_ldapDomain;
						}
						break;
					case "ldapBasePath":
						if (res.getString("settings.settingValue").length() > 0) {
							ldapBasePath = res
									.getString("settings.settingValue");
						} else {
							ldapBasePath = default_ldapBasePath;
						}
						break;
					case "ldapMemberGroup":
						if (res.getString("settings.settingValue").length() > 0) {
							ldapMemberGroup = res
									.getString("settings.settingValue");
						} else {
							ldapMemberGroup = default_ldapMemberGroup;
						}
						break;
					case "ldapUserAttribute":
						if (res.getString("settings.settingValue").length() > 0) {
							ldapUserAttribute = res
									.getString("settings.settingValue");
						} else {
							ldapUserAttribute = default_ldapUserAttribute;
						}
						break;
					case "ldapMailAttribute":
						if (res.getString("settings.settingValue").length() > 0) {
							ldapMailAttribute = res
									.getString("settings.settingValue");
						} else {
							ldapMailAttribute = default_ldapMailAttribute;
						}
						break;
					case "ldapCacheRefresh":
						if (res.getString("settings.settingValue").length() > 0) {
							ldapCacheRefresh = Integer.parseInt(res
									.getString("settings.settingValue"));
						} else {
							ldapCacheRefresh = default_ldapCacheRefresh;
						}
						break;
					case "serverRelay":
						if (res.getString("settings.settingValue").length() > 0) {
							serverRelay = Boolean.parseBoolean(res
									.getString("settings.settingValue"));
						} else {
							serverRelay = default_serverRelay;
						}
						break;
					case "serverRelayUseSsl":
						if (res.getString("settings.settingValue").length() > 0) {
							serverRelayUseSsl = Boolean.parseBoolean(res
									.getString("settings.settingValue"));
						} else {
							serverRelayUseSsl = default_serverRelayUseSsl;
						}
						break;
					case "serverRelayPsk":
						if (res.getString("settings.settingValue").length() > 0) {
							serverRelayPsk = res
									.getString("settings.settingValue");
						} else {
							serverRelayPsk = default_serverRelayPsk;
						}
						break;
					case "serverRelayClientTimeout":
						if (res.getString("settings.settingValue").length() > 0) {
							serverRelayClientTimeout = Integer.parseInt(res
									.getString("settings.settingValue"));
						} else {
							serverRelayClientTimeout = default_serverRelayClientTimeout;
						}
						break;
					case "serverRelayAutoDisconnectTime":
						if (res.getString("settings.settingValue").length() > 0) {
							// The int result is widened to the long field.
							serverRelayAutoDisconnectTime = Integer
									.parseInt(res
											.getString("settings.settingValue"));
						} else {
							serverRelayAutoDisconnectTime = default_serverRelayAutoDisconnectTime;
						}
						break;
					case "encryptionKey":
						if (res.getString("settings.settingValue").length() > 0) {
							encryptionKey = res
									.getString("settings.settingValue");
						} else {
							encryptionKey = default_encryptionKey;
						}
						break;
					case "notificationsEnabled":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationsEnabled = Boolean.parseBoolean(res
									.getString("settings.settingValue"));
						} else {
							notificationsEnabled = default_notificationsEnabled;
						}
						break;
					case "notificationVerbosity":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationVerbosity = res
									.getInt("settings.settingValue");
						} else {
							notificationVerbosity = default_notificationVerbosity;
						}
						break;
					case "notificationFromAddress":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationFromAddress = res
									.getString("settings.settingValue");
						} else {
							notificationFromAddress = default_notificationFromAddress;
						}
						break;
					case "notificationToAddress":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationToAddress = res
									.getString("settings.settingValue");
						} else {
							notificationToAddress = default_notificationToAddress;
						}
						break;
					case "notificationMailServer":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationMailServer = res
									.getString("settings.settingValue");
						} else {
							notificationMailServer = default_notificationMailServer;
						}
						break;
					case "notificationMailServerPort":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationMailServerPort = res
									.getInt("settings.settingValue");
						} else {
							notificationMailServerPort = default_notificationMailServerPort;
						}
						break;
					case "notificationEncryptionType":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationEncryptionType = res
									.getString("settings.settingValue");
						} else {
							notificationEncryptionType = default_notificationEncryptionType;
						}
						break;
					case "notificationAuthenticate":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationAuthenticate = Boolean.parseBoolean(res
									.getString("settings.settingValue"));
						} else {
							notificationAuthenticate = default_notificationAuthenticate;
						}
						break;
					case "notificationUsername":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationUsername = res
									.getString("settings.settingValue");
						} else {
							notificationUsername = default_notificationUsername;
						}
						break;
					case "notificationPassword":
						if (res.getString("settings.settingValue").length() > 0) {
							notificationPassword = res
									.getString("settings.settingValue");
						} else {
							notificationPassword = default_notificationPassword;
						}
						break;
					}

					// parse node information
					String nodesString = "";
					// This block sits inside the outer loop, so it reruns for each settings row
					// and the last pass sets serverRelayServers. With an empty settings table,
					// this method leaves serverRelayServers unset.
					try {
						PreparedStatement nodesStatement = conn
								.prepareStatement("SELECT * FROM nodes WHERE NOT name=?");
						// Excludes this node itself, so the list holds only its peers.
						nodesStatement.setString(1, nodeName);
						ResultSet nodesResult = nodesStatement.executeQuery();
						while (nodesResult.next()) {
							// Each named node appends name:relayPort and a ';', e.g. nodes a on
							// 36735 and b on 36736 give "a:36735;b:36736;". An empty name replaces
							// the whole accumulated string with the default.
							if (nodesResult.getString("nodes.name").length() > 0) {
								nodesString = nodesString
										+ nodesResult.getString("nodes.name") + ":"
										+ nodesResult.getInt("nodes.relayPort") + ";";
							} else {
								nodesString = default_serverRelayServers;
							}
						}
						// Cuts the trailing ';', turning the example into "a:36735;b:36736" so the
						// split yields two entries. With no peers the string stays empty, and the
						// split gives one empty entry.
						if (nodesString.length() > 0) {
							nodesString = nodesString.substring(0,
									nodesString.length() - 1);
						}
					} catch (SQLException e) {
						Miscellaneous.logEvent(
								Miscellaneous.getStackTraceAsString(e),
								1);
						// On a query failure the relay list falls back to the single default
						// entry.
						nodesString = default_serverRelayServers;
					}
					serverRelayServers = nodesString.split(";");
				}
			} catch (SQLException e) {
				Miscellaneous.logEvent(
						Miscellaneous.getStackTraceAsString(e),
						1);
			}
			// Runs after the settings loop, even when that loop ended early on an SQL error.
			readRoom();
		}
		Miscellaneous.logEvent("Settings loaded.", 3);
		return true;
	}

	/**
	 * Looks up this node's roomid in the nodes table and builds a Room from the first matching
	 * row. Returns true only when a row was found and no SQL error occurred.
	 */
	private static boolean readRoom() {
		Connection conn = DatabaseHandler.getInstance().getConnection();
		PreparedStatement preparedStmt;
		try {
			preparedStmt = conn
					.prepareStatement("SELECT roomid FROM nodes WHERE name=?");
			preparedStmt.setString(1, Settings.nodeName);

			ResultSet res = preparedStmt.executeQuery();
			if (res.next()) {
				// The roomid column is read with a table-qualified label, as the queries in
				// loadSettings also do.
				long roomId = res.getLong("nodes.roomid");
				Room room = new Room(roomId, false);
				Settings.nodeRoom = room;
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e),
					1);
			return false;
		}
	}

	/**
	 * Copies each file-backed key from prop into its field, taking the default_ value when the key
	 * is absent. A present but non-numeric port value makes Integer.parseInt throw, and nothing
	 * here catches it.
	 */
	private static void initializeLocalSettings(Properties prop) {
		listenPortPlain = Integer.parseInt(prop.getProperty("listenPortPlain",
				String.valueOf(default_listenPortPlain)));
		listenPortSsl = Integer.parseInt(prop.getProperty("listenPortSsl",
				String.valueOf(default_listenPortSsl)));
		webserverPortPlain = Integer.parseInt(prop.getProperty(
				"webserverPortPlain", String.valueOf(default_webserverPortPlain)));
		webserverPortSsl = Integer.parseInt(prop.getProperty(
				"webserverPortSsl", String.valueOf(default_webserverPortSsl)));
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other text in
		// the file turns the flag off.
		useSsl = Boolean.parseBoolean(prop.getProperty("useSsl",
				String.valueOf(default_useSsl)));
		usePlain = Boolean.parseBoolean(prop.getProperty("usePlain",
				String.valueOf(default_usePlain)));
		useWebserverSsl = Boolean.parseBoolean(prop.getProperty("useWebserverSsl",
				String.valueOf(default_useWebserverSsl)));
		useWebserverPlain = Boolean.parseBoolean(prop.getProperty("useWebserverPlain",
				String.valueOf(default_useWebserverPlain)));
		sslDebug = Boolean.parseBoolean(prop.getProperty("sslDebug",
				String.valueOf(default_sslDebug)));
		keystoreFilename = prop.getProperty("keystoreFilename",
				default_keystoreFilename);
		keystorePassword = prop.getProperty("keystorePassword",
				default_keystorePassword);
		// An absent key gives "", and splitting "" yields one empty entry; the check below
		// replaces that with databaseServerName, e.g. ["servername"].
		databaseServerNames = prop.getProperty("databaseServerNames", "")
				.split(";");
		databaseServerName = prop.getProperty("databaseServerName",
				default_databaseServerName);
		// splitting an empty string yields a single empty entry
		if ((databaseServerNames.length == 0 || (databaseServerNames.length == 1 && databaseServerNames[0]
				.length() == 0)) && databaseServerName.length() > 0) {
			databaseServerNames = new String[] { databaseServerName };
		}
		databaseUsername = prop.getProperty("databaseUsername",
				default_databaseUsername);
		databasePassword = prop.getProperty("databasePassword",
				default_databasePassword);
		databaseName = prop.getProperty("databaseName", default_databaseName);
		databasePort = prop.getProperty("databasePort", default_databasePort);
		nodeName = prop.getProperty("nodeName", default_nodeName);
		sensorsExisting = Boolean.parseBoolean(prop.getProperty(
				"sensorsExisting", String.valueOf(default_sensorsExisting)));
		try {
			// getProperty returns null for an absent key, and calling split on it throws the
			// NullPointerException caught here, giving an empty array.
			sensorArray = prop.getProperty("sensorArray").split(";");
		} catch (NullPointerException e) {
			sensorArray = new String[0];
		}

	}

	/**
	 * Writes only the file-backed fields, so database-held settings never reach the ini file; logs
	 * and returns false when writing fails. The fields must be set first, as loadSettings does,
	 * because Properties rejects null values with an uncaught NullPointerException.
	 */
	public static boolean saveSettings() {
		Miscellaneous.logEvent("Saving settings...", 3);
		Properties prop = new Properties();
		try {
			prop.setProperty("listenPortPlain",
					String.valueOf(listenPortPlain));
			prop.setProperty("listenPortSsl",
					String.valueOf(Settings.listenPortSsl));
			prop.setProperty("webserverPortPlain",
					String.valueOf(Settings.webserverPortPlain));
			prop.setProperty("webserverPortSsl",
					String.valueOf(Settings.webserverPortSsl));
			prop.setProperty("useSsl", String.valueOf(Settings.useSsl));
			prop.setProperty("usePlain", String.valueOf(Settings.usePlain));
			prop.setProperty("useWebserverSsl", String.valueOf(Settings.useWebserverSsl));
			prop.setProperty("useWebserverPlain", String.valueOf(Settings.useWebserverPlain));
			prop.setProperty("sslDebug", String.valueOf(Settings.sslDebug));
			prop.setProperty("keystoreFilename", Settings.keystoreFilename);
			prop.setProperty("keystorePassword", Settings.keystorePassword);
			prop.setProperty("databaseServerName",
					String.valueOf(Settings.databaseServerName));
			// Passes ';' as the separator, the same one initializeLocalSettings splits on when
			// reading the list back.
			prop.setProperty("databaseServerNames",
					Miscellaneous.arrayImplode(";",
							Settings.databaseServerNames));
			prop.setProperty("databaseUsername", Settings.databaseUsername);
			prop.setProperty("databasePassword", Settings.databasePassword);
			prop.setProperty("databaseName", Settings.databaseName);
			prop.setProperty("databasePort", Settings.databasePort);
			prop.setProperty("nodeName", Settings.nodeName);
			prop.setProperty("sensorsExisting",
					String.valueOf(Settings.sensorsExisting));
			// Sensors are written only when sensorsExisting is true and the array is non-empty;
			// e.g. {"s1","s2"} becomes "s1;s2" after the trailing ';' is cut. Otherwise the key is
			// written empty, which reloads as one empty entry.
			if (Settings.sensorArray.length > 0
					&& Settings.sensorsExisting == true) {
				String sensorArrayTemp = "";
				for (String sensor : Settings.sensorArray) {
					sensorArrayTemp = sensorArrayTemp + sensor + ";";
				}
				sensorArrayTemp = sensorArrayTemp.substring(0,
						sensorArrayTemp.length() - 1);
				prop.setProperty("sensorArray", sensorArrayTemp);
			} else {
				prop.setProperty("sensorArray", "");
			}

			// The file is replaced by exactly these keys, so any other keys it held are dropped.
			prop.store(new FileOutputStream(settingsFileName), null);
			Miscellaneous.logEvent("Settings saved.", 3);
		} catch (IOException e) {
			Miscellaneous.logEvent("Error saving settings:",
					1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e),
					1);
			return false;
		}

		return true;
	}

}
