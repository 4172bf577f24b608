/*
 * Holds the client's configuration in public static fields that any code can read or assign, with
 * a matching protected default constant for most of them. Nothing here copies the defaults into
 * the live fields, so the live fields keep Java's zero values (false, 0 or null) until some other
 * code assigns them.
 */
package com.evlevia.homecontrol.client;

public class Settings {
	// variable declarations
	// Logging
	public static int logLevel = 5;
	// Remote server
	public static String[] serverNames;
	public static int serverPort;
	public static boolean serverUseSsl;
	public static boolean serverCheckSslHostname;
	public static String serverUsername;
	public static String serverPassword;
	public static int connectionTimeout;
	public static boolean autoConnect;
	public static boolean autoPoll;
	public static int readTimeout;
	
	// GUI	
	public static boolean showAllRoomsAndDevices;
	public static boolean useForceWhenSwitchingRooms;
	public static String temperatureUnit;
	
	// Define defaults
	protected static final int default_logLevel = 3;
	protected static final String default_temperatureUnit = "C";
	protected static final String default_serverNames = "";
	protected static final String default_serverUsername = "";
	protected static final String default_serverPassword = "";
	protected static final int default_serverPort = 36735;
	protected static final boolean default_autoConnect = false;
	protected static final boolean default_autoPoll = true;
	protected static final int default_connectionTimeout = 5000; 
	protected static final int default_readTimeout = 10000;
	protected static final boolean default_showAllRoomsAndDevices = true;
	protected static final boolean default_useForceWhenSwitchingRooms = false;
	protected static final boolean default_serverUseSsl = false;
	protected static final boolean default_serverCheckSslHostname = true;
}
