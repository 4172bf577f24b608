/*
 * Keeps one shared JDBC connection to a MySQL database and manages the schema behind it:
 * connecting, seeding an empty database from a SQL dump file, and reading, writing and raising a
 * schema version number kept in the settings table. Callers get the single instance from
 * getInstance. The query methods obtain the connection through getConnection, which checks it and
 * reconnects on demand. updateDatabase compares the stored version with the application's target
 * and takes a mysqldump backup first. It then calls updateToSpecificVersion once per version, and
 * each call runs its schema and settings statements and records the new version before committing.
 * Backup files are written to, and later removed from, the process working directory.
 */
package com.evlevia.homecontrol.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Implements Runnable only so a thread can open the connection in the background; run does nothing
 * beyond getConnection.
 */
public class DatabaseHandler implements Runnable {

	/**
	 * Created lazily by getInstance; the constructor is private, so this holds the one instance
	 * and, with it, the one shared connection.
	 */
	private static DatabaseHandler instance = null;

	/**
	 * Passed as the characterEncoding parameter of the JDBC URL built in establishConnection.
	 */
	static final String databaseConnectionEncoding = "utf8"; // change to mb4 if
																// you're using
																// emoji
	static final int databaseVersionThisApplicationVersionCanHandle = 3;
	/**
	 * settingName of the settings row whose settingValue holds the schema version;
	 * getCurrentDbVersion reads it and writeDatabaseVersion writes it.
	 */
	static final String databaseVersionIdentifier = "databaseVersion";
	/**
	 * Used both to name new backups and, together with the .sql extension, to find old ones for
	 * deletion in updateDatabase, so renaming it leaves earlier backups unmatched.
	 */
	static final String backupFilenamePrefix = "databaseExport";
	/**
	 * Each backupDatabaseToFile call sets this to the name of the file it writes; it stays empty
	 * until the first backup and appears in the failure notification and log texts.
	 */
	static String backupFilename = "";
	/**
	 * Seconds backupDatabaseToFile waits for the dump process to exit before killing it.
	 */
	static final int backupTimeout = 120;

	/**
	 * The shared connection: null before the first connect, after disconnect and after a failed
	 * attempt; establishConnection replaces it on reconnect.
	 */
	Connection conn = null;

	private DatabaseHandler() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DatabaseHandler getInstance() {
		if (instance == null) {
			instance = new DatabaseHandler();
		}
		return instance;
	}

	/**
	 * Reconnects whenever isConnectedToDatabase reports false, which covers both a null connection
	 * and one that fails the 5-second validity check. It can still return null if every server in
	 * Settings.databaseServerNames refused, so callers that dereference the result depend on at
	 * least one server being reachable.
	 */
	public Connection getConnection() {
		if (!isConnectedToDatabase()) {
			establishConnection(true);
		}
		return conn;
	}

	/**
	 * With force true, a new connection is opened even when conn is set; getConnection always
	 * passes true because it has already judged the old connection unusable.
	 */
	private synchronized void establishConnection(boolean force) { // as
																	// multiple
																	// threads
																	// can call
																	// this the
																	// method
																	// needs to
																	// be
																	// synchronized
		if (conn == null | force) {
			// Servers are tried in list order and the first success ends the method through the
			// return below; if all of them fail, the method ends without a new connection.
			for (String dbServer : Settings.databaseServerNames) {
				Miscellaneous.logEvent("Trying to connect to database " + Settings.databaseName + "@" + dbServer
						+ " as " + Settings.databaseUsername + "...", 3);
				String url = "jdbc:mysql://" + dbServer + ":" + Settings.databasePort + "/";

				String driver = "com.mysql.jdbc.Driver";
				// Depending on JDK version, the database driver needs loading.
				try {
					// Loading the driver class registers it with DriverManager on older JDBC
					// versions; if the class is missing, this is logged and the loop goes on to
					// the next server.
					Class.forName(driver).newInstance();
					conn = DriverManager.getConnection(url + Settings.databaseName + "?characterEncoding="
							+ databaseConnectionEncoding, Settings.databaseUsername, Settings.databasePassword);
					Miscellaneous.logEvent("Connected to database.", 3);
					return;
				} catch (ClassNotFoundException e) {
					Miscellaneous.logEvent("Database driver not found.", 1);
				} catch (Exception e) {
					Miscellaneous.logEvent("Error connecting to database. See following details:", 1);
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
					// Clearing conn makes isConnectedToDatabase report false, so the next
					// getConnection starts again from the first server.
					conn = null;
				}
			}
		}
	}

	/**
	 * Closes and clears the shared connection; when not connected, it only logs.
	 */
	public void disconnect() {
		if (conn != null) {
			Miscellaneous.logEvent("Disconnecting from database.", 3);
			try {
				conn.close();
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
		} else {
			Miscellaneous.logEvent("Not disconnecting from database because not connected.", 4);
		}
		// Cleared even when close threw, so the next getConnection opens a fresh connection
		// instead of reusing the old one.
		conn = null;
	}

	/**
	 * Closes the connection if the garbage collector ever finalizes this instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		disconnect();
	}

	/**
	 * establishConnection is synchronized, so this background call can overlap with getConnection
	 * calls on other threads.
	 */
	@Override
	public void run() {
		// establishes the connection if it is not up yet
		getConnection();
	}

	/**
	 * Returns false instead of throwing when the validity check fails, so getConnection treats
	 * that case like a lost connection and reconnects.
	 */
	public boolean isConnectedToDatabase() {
		try {
			// JDBC's isValid takes its timeout in seconds. This check waits up to 5 s on a server
			// that does not answer.
			if (conn == null || !conn.isValid(5)) {
				return false;
			} else {
				return true;
			}
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}
	}

	/**
	 * Seeds the database from homecontrol.sql in the working directory. Returns true only if every
	 * statement in the file ran without error, and false if reading the file or creating a
	 * statement fails.
	 */
	public boolean doInitialDatabaseSetup() {
		// Getting a connection will re-establish it if not up yet
		Connection conn = getConnection();

		/*
		 * This reads the MySQL dump as should be supplied with this code.
		 */
		ArrayList<String> dbDump = new ArrayList<String>();
		File sqlDumpFile = new File("homecontrol.sql");
		try {
			FileInputStream fis = new FileInputStream(sqlDumpFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			DataInputStream dis = new DataInputStream(bis);
			// Reads line by line until the buffered stream reports no more bytes; the lines arrive
			// without their line terminators.
			while (dis.available() != 0) {
				dbDump.add(dis.readLine());
			}
			dis.close();
			bis.close();
			fis.close();
			Miscellaneous.logEvent("SQL source file read successfully. " + dbDump.size() + " lines.", 1);
		} catch (IOException e) {
			Miscellaneous.logEvent("Error reading SQL source file:", 1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}

		// exectune the SQL dump and import that into the database
		try {
			// conn here is the local value returned by getConnection; a failure to create the
			// statement returns false through the outer catch.
			Statement statement = conn.createStatement();

			/*
			 * Next: Remove comment lines first and make the whole file one big
			 * String (by concatenating all lines).
			 */
			ArrayList<String> strippedFile = new ArrayList<String>();
			// Counts failed statements; the import goes on after a failure so every error gets
			// logged, and any nonzero count makes the method return false.
			int errorCounter = 0;
			for (String s : dbDump) {
				if (s.startsWith("--") || s.startsWith("/*") || s.length() == 0) { // TODO
																					// should
																					// also
																					// remove
																					// multi
																					// line
																					// comments
																					// if
																					// present
																					// by
																					// checking
																					// for
																					// comment
																					// endings
																					// and
																					// starts
					continue;
				}

				// Kept lines still carry their leading and trailing whitespace; it is trimmed when
				// the lines are joined below.
				strippedFile.add(s);
			}

			// -- TODO: The following should be done on a whole text file and
			// NOT a String ArrayList. As this is rather hassle (remove
			// whitespace and comments), we just trim and split by a semicolon
			String strippedFileString = "";
			// Lines are trimmed and joined with no separator, so a statement spread over lines
			// such as CREATE TABLE t ( and id INT); becomes CREATE TABLE t (id INT); in one
			// string.
			for (String s : strippedFile) {
				strippedFileString += s.trim();
			}

			// split removes every semicolon and drops trailing empty pieces, so A;B; gives the two
			// commands A and B, which the loop below turns back into A; and B;.
			String[] commands = strippedFileString.split(";");
			// restore the semicolon...
			for (int i = 0; i < commands.length; i++) {
				String s = commands[i];
				s += ";";
				commands[i] = s;
			}

			// Commands run one by one on the same Statement; a failure is logged with its command
			// text and counted instead of ending the import.
			for (int i = 0; i < commands.length; i++) {
				try {
					Miscellaneous.logEvent("Importing command " + String.valueOf(i + 1) + " of "
							+ String.valueOf(commands.length), 2);
					statement.execute(commands[i]);
				} catch (Exception e) {
					Miscellaneous.logEvent("Error importing this command into database: " + commands[i], 1);
					errorCounter++;
				}
			}
			Miscellaneous.logEvent("Import of data finished. Amount of attempted imports: " + String.valueOf(commands.length) + ", errors: " + String.valueOf(errorCounter), 2);
			if (errorCounter == 0) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			Miscellaneous.logEvent("Error importing data from file into database:", 1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}
	}

	/**
	 * Returns the stored version if it is positive, 0 when no version row exists yet, and -1 when
	 * the stored value is 0 or negative or the query fails; writeDatabaseVersion and
	 * updateDatabase rely on 0 and -1 meaning different things.
	 */
	public int getCurrentDbVersion() {
		Connection conn = getConnection();
		try {
			// SELECT * FROM `settings` WHERE `settingName` = "databaseVersion"
			String queryString = "SELECT * FROM settings WHERE settings.settingName=?";

			PreparedStatement preparedStmt = conn.prepareStatement(queryString);
			preparedStmt.setString(1, DatabaseHandler.databaseVersionIdentifier);
			ResultSet res = preparedStmt.executeQuery();
			// No row means no version was ever written; writeDatabaseVersion then inserts the row
			// instead of updating it.
			if (!res.next()) {
				return 0;
			}
			// The version is stored as text and parsed here; only the first matching row is
			// considered.
			int version = Integer.parseInt(res.getString("settings.settingValue"));
			if (version <= 0) {
				return -1;
			} else {
				return version;
			}
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			Miscellaneous.logEvent("Error reading DB version: " + e.getMessage(), 1);
			return -1;
		}
	}

	/**
	 * True only when the stored version equals the target of 3. A missing or unreadable version (0
	 * or -1) counts as older and returns false without a log entry; only a newer database is
	 * logged.
	 */
	public static boolean isDatabaseLatestVersion() {
		int currentVersion = DatabaseHandler.getInstance().getCurrentDbVersion();

		if (DatabaseHandler.databaseVersionThisApplicationVersionCanHandle == currentVersion) {
			return true;
		} else if (DatabaseHandler.databaseVersionThisApplicationVersionCanHandle > currentVersion) {
			return false;
		} else {
			Miscellaneous
					.logEvent("The DB you are using is newer than the version of this application. Update HomeControl software!", 1);
			return false;
		}
	}

	/**
	 * Writes the version row and returns true only when a row was affected, choosing INSERT or
	 * UPDATE from what getCurrentDbVersion reports. For example, current 0 and writing 1 inserts;
	 * current 2 and writing 3 updates; current -1 and writing 1 gets past the first three checks
	 * and ends in the refusal branch.
	 */
	boolean writeDatabaseVersion(int versionToWrite) {
		int currentVersion = getCurrentDbVersion();
		// Equal and lower versions are refused, so updateToSpecificVersion treats a version
		// written twice as a failure.
		if (versionToWrite < currentVersion) {
			Miscellaneous.logEvent(
					"Can't downgrade version from " + String.valueOf(currentVersion) + " to " + String.valueOf(versionToWrite) + ".",
					1);
			return false;
		} else if (versionToWrite == currentVersion) {
			Miscellaneous.logEvent("Current version and version to be set are equal: " + String.valueOf(versionToWrite) + ".",
					3);
			return false;
		} else if (currentVersion == 0) { // no version in table yet
			String query = "INSERT INTO settings (settings.settingName, settings.settingValue) VALUES (?, ?)";
			// Uses the singleton's connection, which is the one updateToSpecificVersion put into
			// non-autocommit mode while it stays valid, so this write commits or rolls back with
			// that transaction.
			Connection conn = DatabaseHandler.getInstance().getConnection();
			try {
				PreparedStatement preparedStmt = conn.prepareStatement(query);
				preparedStmt.setString(1, DatabaseHandler.databaseVersionIdentifier);
				preparedStmt.setInt(2, versionToWrite);
				// The statement text is logged at level 5, and only on the insert path.
				Miscellaneous.logEvent(preparedStmt.toString(), 5);
				long numAffectedRows = preparedStmt.executeUpdate();
				if (numAffectedRows > 0) {
					Miscellaneous.logEvent("Writing new version via create succeeded: "
							+ String.valueOf(versionToWrite), 1);
					return true;
				} else {
					Miscellaneous.logEvent("Writing new version via create failed. No rows affected.", 1);
					return false;
				}
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				Miscellaneous.logEvent("Writing new version via create failed: " + e.getMessage(), 1);
				return false;
			}
		} else if (currentVersion > 0) { // a version entry already exists
			// UPDATE settings SET settings.settingValue = 1 WHERE
			// settings.settingName='databaseVersion'
			String query = "UPDATE settings SET settings.settingValue=? WHERE settings.settingName=?";
			// Same connection and transaction as the insert branch; no affected rows means the
			// version row disappeared between the read and this write.
			Connection conn = DatabaseHandler.getInstance().getConnection();
			try {
				PreparedStatement preparedStmt = conn.prepareStatement(query);
				preparedStmt.setInt(1, versionToWrite);
				preparedStmt.setString(2, DatabaseHandler.databaseVersionIdentifier);
				long numAffectedRows = preparedStmt.executeUpdate();
				if (numAffectedRows > 0) {
					Miscellaneous.logEvent("Writing new version via update succeeded: "
							+ String.valueOf(versionToWrite), 1);
					return true;
				} else {
					Miscellaneous.logEvent("Writing new version via update failed. No rows affected.", 1);
					return false;
				}
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				Miscellaneous.logEvent("Writing new version via update failed: " + e.getMessage(), 1);
				return false;
			}
		} else {
			// Reached only for a current version of -1, because every other value
			// getCurrentDbVersion can return is handled above.
			Miscellaneous.logEvent("Current DB version kind of unknown. Refusing to write new version.", 1);
		}
		return false;
	}

	/**
	 * Brings the schema to the target version. Returns true when the schema ends up there or
	 * already was there. Returns false when the database is newer, the backup fails or any single
	 * step fails. Leftover backup files are removed only after full success.
	 */
	public boolean updateDatabase() {
		// First test if an update is required at all
		int currentVersion = getCurrentDbVersion();
		// databaseVersionThisApplicationVersionCanHandle, 3 here, is where the loop below stops;
		// every version up to it needs a case in updateToSpecificVersion.
		if (currentVersion == DatabaseHandler.databaseVersionThisApplicationVersionCanHandle) {
			Miscellaneous.logEvent("Database already at latest level (" + String.valueOf(currentVersion) + "). Not doing any modifications.", 3);
			return true;
		} else if (currentVersion > DatabaseHandler.databaseVersionThisApplicationVersionCanHandle) {
			Miscellaneous.logEvent("Database is already at a higher level than this application version. Update your HomeControl version on this node.", 3);
			return false;
		} else if (currentVersion < DatabaseHandler.databaseVersionThisApplicationVersionCanHandle) {
			Miscellaneous.logEvent("Commencing database upgrade from version " + String.valueOf(currentVersion) + " to "
					+ String.valueOf(DatabaseHandler.databaseVersionThisApplicationVersionCanHandle) + ".", 3);
			// The backup is taken once, before the first step, so after a failed later step it
			// still shows the state before the whole upgrade.
			if (!backupDatabaseToFile()) {
				Miscellaneous.logEvent("Not continuing with update because backup failed.", 2);
				return false;
			}
		}

		// Each step's result is read back from the database rather than assumed. Example: stored 1
		// runs step 2, reads 2, runs step 3, reads 3 and leaves the loop. A stored -1 asks for
		// step 0, which has no case and whose version write is refused, so the method returns
		// false.
		while (currentVersion < DatabaseHandler.databaseVersionThisApplicationVersionCanHandle) {
			if (!updateToSpecificVersion(currentVersion + 1)) {
				return false;
			}
			currentVersion = getCurrentDbVersion();
		}

		
		/*
		 * Having reached this point means that the update worked, so now we
		 * can delete the backup file as everything went OK.
		 * Note: We always identify the backup file by its name and extension
		 * and NOT via global variable as otherwise we cannot remove backup
		 * files that have been left in the filesystem by older application runs.
		 */
		try {
			// Relative to the process working directory, the same place backupDatabaseToFile
			// writes its files.
			File directory = new File(".");
			// Matches every regular file named like a backup, including files from earlier runs,
			// not only the one made in this run.
			File[] toBeDeleted = directory.listFiles(new FileFilter() {
				public boolean accept(File theFile) {
					if (theFile.isFile()) {
						if (theFile.getName().startsWith(backupFilenamePrefix) && theFile.getName().endsWith(".sql")) {
							return true;
						}
						return false;
					}
					return false;
				}
			});
			// listFiles returns null when the directory cannot be read; the resulting exception
			// ends up in the catch below.
			for (File file : toBeDeleted) {
				if (file.delete()) {
					Miscellaneous.logEvent("Database backup file " + file.getAbsolutePath() + " has been deleted as upgrade was successfull.", 3);
				} else {
					Miscellaneous.logEvent("Database backup file " + file.getAbsolutePath() + " is not needed anymore, but could not be deleted.", 3);
				}
			}
			// Deletion problems are only logged; the upgrade itself has succeeded, so both paths
			// return true.
			return true;
		} catch (Exception e) {
			Miscellaneous.logEvent("Database backup file " + DatabaseHandler.backupFilename + " is not needed anymore, but could not be deleted: " + Miscellaneous.getStackTraceAsString(e), 3);
		}
		return true;
	}
	
	/*
	 * Updates database to the version indicated and returns whether that
	 * worked. The specific versions are reached by the way of arrays
	 * of transactionable or non-transactionable commands.
	 */
	private boolean updateToSpecificVersion(int versionToUpdateTo) {
		Miscellaneous.logEvent("Trying to upgrade database to version " + String.valueOf(versionToUpdateTo) + ".", 3);
		Connection conn = getConnection();
		// The switch fills both arrays. The first holds schema statements, which MySQL commits
		// implicitly so rollback cannot undo them; the second holds row changes that wait for the
		// commit below.
		String[] nontransactionableCommandsArray = null;
		String[] transactionableCommandsArray = null;
		// nonTransactionableCommandsWorked turns true once the whole schema list ran without an
		// exception, and atLeastOneNonTransactionalCommandWorked turns true after the first
		// statement did; together they tell the error handler whether the schema was left
		// untouched, partly changed or fully changed.
		boolean nonTransactionableCommandsWorked = false;
		boolean atLeastOneNonTransactionalCommandWorked = false;
		
		// disable autocommit for transactionable statements
		try {
			// Switching autocommit off opens the transaction that the version write also joins;
			// commit or rollback turns it back on.
			conn.setAutoCommit(false);
			
			// Making a Statement object for executing SQL strings
			Statement statement = conn.createStatement();
			
			// Each case lists only the changes from the previous version, so versions must be
			// applied one after another, as updateDatabase does.
			switch (versionToUpdateTo) {
	
			case 1:
				nontransactionableCommandsArray = new String[] { "ALTER TABLE `rooms` ADD `lastActivity` BIGINT NULL DEFAULT NULL ;",
																"ALTER TABLE `rooms` ADD `lightLevel` INT NULL DEFAULT NULL , ADD `lightLevelLastUpdate` BIGINT NULL DEFAULT NULL ; ",
																"ALTER TABLE `environment` ADD `brightness` INT NULL DEFAULT NULL ;",
																"ALTER TABLE `environment` CHANGE `temperature` `temperature` DOUBLE NULL DEFAULT NULL;",
																"ALTER TABLE `environment` CHANGE `humidity` `humidity` DOUBLE NULL DEFAULT NULL;",
																"ALTER TABLE `environment` CHANGE `brightness` `brightness` DOUBLE NULL DEFAULT NULL;"};	
				// Besides the inserts, the UPDATE statements rename settings that used older names
				// and then set notificationsEnabled to true.
				transactionableCommandsArray = new String[]{ "INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"serverRelayUseSsl\", \"false\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"logLevel\", \"5\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"serverRelayUseSsl\", \"false\")",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"switchRoomDelay\", \"0\")",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"logMaxSize\", \"5\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"notificationEmail\", \"admin@localhost.com\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"notificationMailServer\", \"smtp.host.com\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"notificationMailServerPort\", \"" + String.valueOf(25) + "\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"notificationUsername\", \"smtpUsername\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"notificationPassword\", \"smtpPassword\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"notificationAuthenticate\", \"" + String.valueOf(false) + "\");",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"notificationEncryptionType\", \"starttls\");",
															"UPDATE settings SET settingName = 'notificationFromAddress' WHERE settingName = 'notificationFromEmail';",
															"INSERT IGNORE INTO settings (settingName, settingValue) VALUES (\"notificationToAddress\", \"admin@localhost.com\");",
															"UPDATE settings SET settingName = 'notificationsEnabled' WHERE settingName = 'mail';",
															"UPDATE settings SET settingValue = \"" + String.valueOf(true) + "\" WHERE settingName = 'notificationsEnabled';"};
				break;
			// The foreign key is dropped before nodeid, and TRUNCATE empties all existing
			// environment readings before the new sensorid column gets its foreign key to sensors,
			// since old rows would hold only the column's default there.
			case 2:
				nontransactionableCommandsArray = new String[]{ "CREATE TABLE IF NOT EXISTS `sensors` (`id` int(11) NOT NULL, `name` varchar(200) NOT NULL, `roomid` int(11) NOT NULL, `responsiblenode` int(11) NOT NULL, `sensortype` int(11) NOT NULL, `frequency` int(11) DEFAULT NULL, `pin` int(11) NOT NULL, `direction` varchar(10) DEFAULT NULL) ENGINE=InnoDB AUTO_INCREMENT=9 DEFAULT CHARSET=utf8;",
						 										"ALTER TABLE `sensors` ADD PRIMARY KEY (`id`), ADD KEY `responsiblenode` (`responsiblenode`), ADD KEY `roomid` (`roomid`);",
						 										"ALTER TABLE `sensors` MODIFY `id` int(11) NOT NULL AUTO_INCREMENT,AUTO_INCREMENT=9;",
						 										"ALTER TABLE `sensors` ADD CONSTRAINT `sensors_ibfk_1` FOREIGN KEY (`roomid`) REFERENCES `rooms` (`id`), ADD CONSTRAINT `sensors_ibfk_2` FOREIGN KEY (`responsiblenode`) REFERENCES `nodes` (`id`);",
						 										"ALTER TABLE environment DROP FOREIGN KEY environment_ibfk_1;",
						 										"ALTER TABLE `environment` ADD `sensorid` INT NOT NULL FIRST;",
						 										"ALTER TABLE `environment` DROP PRIMARY KEY, ADD PRIMARY KEY (`sensorid`, `timestamp`) COMMENT '';",
						 										"ALTER TABLE `environment` DROP `nodeid`;",
						 										"TRUNCATE environment",
						 										"ALTER TABLE `environment` ADD FOREIGN KEY (`sensorid`) REFERENCES `sensors`(`id`) ON DELETE RESTRICT ON UPDATE RESTRICT;",
						 										"CREATE TABLE IF NOT EXISTS `rule-actions` (`ruleId` int(11) NOT NULL, `executionOrder` int(11) NOT NULL, `objectType` enum('device','command','temperature','blinds','wait') NOT NULL, `object` varchar(50) DEFAULT NULL, `value` int(11) NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8;",
						 										"CREATE TABLE IF NOT EXISTS `rule-triggers` (`ruleId` int(11) NOT NULL, `objectType` enum('brightness','humidity','temperature','users','motion') NOT NULL, `object` varchar(250) NOT NULL, `direction` enum('eq','lt','ht','le','he','ne') NOT NULL, `value` int(11) NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8;",
						 										"CREATE TABLE IF NOT EXISTS `rules` (`id` int(11) NOT NULL, `name` varchar(150) NOT NULL, `activated` tinyint(2) NOT NULL DEFAULT '1', `comment` varchar(200) DEFAULT NULL) ENGINE=InnoDB AUTO_INCREMENT=3 DEFAULT CHARSET=utf8;",
						 										"ALTER TABLE `rule-actions` ADD PRIMARY KEY (`ruleId`,`executionOrder`);",
						 										"ALTER TABLE `rule-triggers` ADD PRIMARY KEY (`ruleId`,`objectType`,`object`);",
						 										"ALTER TABLE `rules` ADD PRIMARY KEY (`id`);",
						 										"ALTER TABLE `rules` MODIFY `id` int(11) NOT NULL AUTO_INCREMENT,AUTO_INCREMENT=3;",
						 										"ALTER TABLE `rule-actions` ADD CONSTRAINT `rulefk` FOREIGN KEY (`ruleId`) REFERENCES `rules` (`id`);",
						 										"ALTER TABLE `rule-triggers` ADD CONSTRAINT `ruleidfk` FOREIGN KEY (`ruleId`) REFERENCES `rules` (`id`);",
						 										"ALTER TABLE `sensors` CHANGE `pin` `pinOrAddress` VARCHAR(50) NOT NULL;",
						 										"ALTER TABLE `nodes` ADD `networkNameOrAddress` VARCHAR(50) NOT NULL AFTER `name`;",
						 										"ALTER TABLE `sensors` ADD `modelString` VARCHAR(20) NULL DEFAULT NULL AFTER `sensortype`;",
						 										"ALTER TABLE `sensors` CHANGE `modelString` `modelString` VARCHAR(20) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT 'dht11 or dht22 for temperature and humidity, otherwise null';"};
				// These statements go to the database the connection names (Settings.databaseName).
				// INSERT IGNORE keeps values that are already present.
				transactionableCommandsArray = new String[]{ "INSERT IGNORE INTO `settings` (`settingName`, `settingValue`) VALUES ('temperatureUnit', 'C');",
															 "INSERT IGNORE INTO `settings` (`settingName`, `settingValue`) VALUES ('sensorUdpWatchPort', '36739');"};
				break;
			// Order matters within this list, because later statements refer to tables and columns
			// created earlier in it, such as deviceGroups before its members table's foreign keys.
			case 3:
				nontransactionableCommandsArray = new String[]{ "ALTER TABLE `devices` ADD `macAddress` VARCHAR(50) NULL DEFAULT NULL ;",
																"ALTER TABLE `sensors` ADD `active` TINYINT(2) NOT NULL DEFAULT '1' AFTER `name`;",
																"ALTER TABLE `devices` ADD `ipAddress` VARCHAR(30) NULL ;",
																"ALTER TABLE `devices` CHANGE `ipAddress` `ipAddress` VARCHAR(200) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL;",
																"ALTER TABLE `devices` CHANGE `carrierCapabilities` `carrierCapabilities` VARCHAR(50) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL COMMENT 'carrierTypeRadio433 = 0, carrierTypeInfrared = 1, carrierTypeOrviboS20 = 2, carrierTypeAnelPowerline = 3';",
																"CREATE TABLE IF NOT EXISTS `schedules` ( `id` INT NOT NULL AUTO_INCREMENT , `timestamp` INT NOT NULL , `days` VARCHAR(11) NOT NULL , `hour` INT NOT NULL , `minute` INT NOT NULL , PRIMARY KEY (`id`)) ENGINE = InnoDB;",
																"ALTER TABLE `schedules` ADD `objectType` ENUM('device','deviceGroup','command') NOT NULL AFTER `id`, ADD `objectToUse` INT NOT NULL AFTER `objectType`, ADD `desiredState` TINYINT(2) NOT NULL AFTER `objectToUse`, ADD `schedulingType` ENUM('once','reoccuring') NOT NULL AFTER `desiredState`;",
																"ALTER TABLE `schedules` ADD `name` VARCHAR(100) NOT NULL AFTER `id`;",
																"CREATE TABLE IF NOT EXISTS `deviceGroups` ( `id` INT NOT NULL AUTO_INCREMENT , `name` VARCHAR(100) NOT NULL , PRIMARY KEY (`id`)) ENGINE = InnoDB;",
																"CREATE TABLE IF NOT EXISTS `deviceGroupsMembers` ( `deviceGroupId` INT NOT NULL , `deviceId` INT NOT NULL , PRIMARY KEY (`deviceGroupId`, `deviceId`)) ENGINE = InnoDB;",
																"ALTER TABLE `deviceGroupsMembers` ADD FOREIGN KEY (`deviceGroupId`) REFERENCES `deviceGroups`(`id`) ON DELETE RESTRICT ON UPDATE RESTRICT;",
																"ALTER TABLE `deviceGroupsMembers` ADD FOREIGN KEY (`deviceId`) REFERENCES `devices`(`id`) ON DELETE RESTRICT ON UPDATE RESTRICT;",
																"ALTER TABLE `rule-actions` CHANGE `objectType` `objectType` ENUM('device','deviceGroup','command','temperature','blinds','wait') CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL;",
																"ALTER TABLE `sensors` CHANGE `sensortype` `sensortype` INT(11) NOT NULL COMMENT '1 = motion, 2 = temperature/humidity, 3 = brightness';",
																"ALTER TABLE `devices` ADD `protectedStatus` TINYINT(2) NOT NULL DEFAULT '0' AFTER `state`;",
																"ALTER TABLE `users` ADD `lastUpdate` BIGINT(11) NULL DEFAULT NULL AFTER `home`;",
																"ALTER TABLE `sensors` ADD `lastActivity` BIGINT(20) NULL AFTER `direction`;",
																"ALTER TABLE `rooms` DROP `lastActivity`;",
																"ALTER TABLE `rule-actions` CHANGE `objectType` `objectType` ENUM('device','deviceGroup','command','switchRoom','switchAll','temperature','blinds','wait') CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL;"};
				transactionableCommandsArray = new String[]{ "INSERT IGNORE INTO `settings` (`settingName`, `settingValue`) VALUES ('encryptionKey', 'changeMe');",
															"INSERT IGNORE INTO `settings` (`settingName`, `settingValue`) VALUES ('s20useWatchdog', 'false');",
															"INSERT IGNORE INTO `settings` (`settingName`, `settingValue`) VALUES ('s20watchdogInterval', '600')",
															"INSERT IGNORE INTO `settings` (`settingName`, `settingValue`) VALUES ('notificationVerbosity', '2')",
															"INSERT IGNORE INTO `settings` (`settingName`, `settingValue`) VALUES ('switchAttempts', '2');"};
				break;
			// An unknown version runs no commands, and its version write is refused, so the
			// step fails.
			default:
				Miscellaneous.logEvent("Don't have update instructions for version " + String.valueOf(versionToUpdateTo), 1);
				break;
			}
			
			
			// now run the generated set of commands
			if (nontransactionableCommandsArray != null) {
				// Any exception here jumps straight to the rollback handler, and the remaining
				// statements of the list do not run.
				for (String command : nontransactionableCommandsArray) {
					Miscellaneous.logEvent("Executing nontransactionableCommandsArray SQL command for upgrade: " + command, 3);
					statement.execute(command);
					if (!atLeastOneNonTransactionalCommandWorked) {
						atLeastOneNonTransactionalCommandWorked = true;
					}
				}
			}
			// Reached only after every schema statement ran, or when the version has no schema
			// list.
			nonTransactionableCommandsWorked = true;
			if (transactionableCommandsArray != null) {
				for (String command : transactionableCommandsArray) {
					Miscellaneous.logEvent("Executing transactionable SQL command for upgrade: " + command, 3);
					statement.execute(command);
				}
			}
			
			// Turning a failed version write into an exception sends it through the same rollback
			// path as a failed statement, so the settings rows added above are discarded too.
			if (!writeDatabaseVersion(versionToUpdateTo)) {
				throw new SQLException("Database version " + String.valueOf(versionToUpdateTo) + " could not be written.");
			}
			Miscellaneous.logEvent("Database schema successfully upgraded to version " + String.valueOf(versionToUpdateTo) + ".", 3);
				
			/*
			 * At this point we can now commit any transactionable commands.
			 */
			try {
				// Commits the settings rows and the version row together, then restores autocommit
				// for later users of the shared connection.
				conn.commit();
				conn.setAutoCommit(true);
				return true;
			} catch (SQLException e) {
				Miscellaneous.logEvent("Error committing database update: " + Miscellaneous.getStackTraceAsString(e), 1);
				return false;
			}
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			Miscellaneous.logEvent("Error updating database version to " + String.valueOf(versionToUpdateTo) + ". Rolling back changes...", 1);
			try {
				// Rollback discards only the row changes and the version write; schema statements
				// that already ran stay in place, which the checks below report.
				conn.rollback();
				conn.setAutoCommit(true);
				String everythingRolledback = "We're more or less fine. Database update has failed, but it is still not in an inconcistent state because everything could be rolled back.";
				/*
				 * Now check if even the non-transactionable commands were to blame.
				 * If so, then we need to user attention because we still have an
				 * inconsistent database state and an update is urgently needed.
				 */
				if (nontransactionableCommandsArray != null && nontransactionableCommandsArray.length > 0) {
					// There are three outcomes. If every schema statement ran and something later
					// failed, the schema is new but the version row is not. If none ran, nothing
					// changed and the method returns quietly. If some ran, the schema is mixed.
					// The first and last outcomes both end in the admin email.
					String notification = null;
					if (nonTransactionableCommandsWorked) {
						Miscellaneous.logEvent("All non-transactional commands worked.", 2);
					} else {
						if (!atLeastOneNonTransactionalCommandWorked ) {
							Miscellaneous.logEvent(everythingRolledback, 2);
							return false;
						} else {
							Miscellaneous.logEvent("Not all non-transactional commands worked.", 2);
						}
					}
					// After the rollback getCurrentDbVersion reads the old version, so the text
					// names the version the upgrade started from; for example, a failure on the
					// third statement of step 2 sets only the first-worked flag and reports
					// version 1 here.
					notification = "Upgrade of database from version " + String.valueOf(getCurrentDbVersion()) + " failed. The bad thing: "
							+ "It is now in a crappy state that has some elements of the next version, but not all. The good thing is: "
							+ "We have a backup (" + backupFilename + ") you can restore (manually I'm afraid).";
					// When the email cannot be sent, the text is at least written to the log.
					if (!Miscellaneous.notifyAdminViaEmail(notification, false, 1)) {
						Miscellaneous.logEvent("Failed to notify admin of this event via email: " + notification, 1);
					}
				} else {
					// With no schema list, only rolled-back row changes were attempted, so nothing
					// remains to report.
					Miscellaneous.logEvent(everythingRolledback, 2);
				}
			} catch (SQLException e1) {
				Miscellaneous.logEvent("Error rolling back changes: " + Miscellaneous.getStackTraceAsString(e1), 1);
			}
		}
		return false;
	}
	
	/**
	 * Dumps the database with mysqldump into a new timestamped file in the working directory.
	 * Returns true only when the tool exits with code 0; updateDatabase will not upgrade
	 * otherwise.
	 */
	boolean backupDatabaseToFile() {
		// Uses only the first entry of Settings.databaseServerNames, unlike establishConnection,
		// which tries each server in turn.
		String backupCommand = getMysqldumpPath() + " -P " + Settings.databasePort + " -h " + Settings.databaseServerNames[0] + " -u" + Settings.databaseUsername + " -p" + Settings.databasePassword + " " + Settings.databaseName;
		// The logged copy replaces the -p argument so the password does not appear in the log.
		Miscellaneous.logEvent("Backup up database: " + backupCommand.replace(" -p" + Settings.databasePassword, " -p*****") + "...", 2);

		String line = null;
		OutputStream stdin = null;
		InputStream stderr = null;
		InputStream stdout = null;
		Process process = null;
		try {
			Calendar cal = Calendar.getInstance();
			// The name is the prefix, an underscore, then the Calendar year, month, day, hour,
			// minute and second joined by dashes without padding, then .sql; updateDatabase later
			// finds it by prefix and extension.
			backupFilename = backupFilenamePrefix + "_" + String.valueOf(cal.get(Calendar.YEAR)) + "-" + String.valueOf(cal.get(Calendar.MONTH)) + "-" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "-" + String.valueOf(cal.get(Calendar.HOUR)) + "-" + String.valueOf(cal.get(Calendar.MINUTE)) + "-" + String.valueOf(cal.get(Calendar.SECOND));
			backupFilename += ".sql";
			
			// FileWriter creates or truncates the file in the working directory, using the
			// platform default encoding.
			FileWriter fStream = new FileWriter(backupFilename);
			BufferedWriter out = new BufferedWriter(fStream);
			
			// exec with a single string splits the command at whitespace into arguments and runs
			// it without a shell.
			process = Runtime.getRuntime().exec(backupCommand);

			stdin = process.getOutputStream();
			stderr = process.getErrorStream();
			stdout = process.getInputStream();

			// Three fixed lines go to the child's input before the stream is closed, so the child
			// sees end of input if it reads any.
			line = "param1" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			line = "param2" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			line = "param3" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			stdin.close();

			BufferedReader brCleanUp = null;
			
			// Clean up the child process' standard output 
			brCleanUp = new BufferedReader(new InputStreamReader(stdout));
			
			// Standard output is the dump itself and is copied line by line into the file; it is
			// read to its end before standard error, and the wait below starts only after both
			// streams have ended.
			while ((line = brCleanUp.readLine()) != null) {
				out.write(line);
				out.newLine();
			}
			out.close();
			brCleanUp.close();

			// Clean up the child process' standard error
			brCleanUp = new BufferedReader(new InputStreamReader(stderr));
			while ((line = brCleanUp.readLine()) != null) {
				Miscellaneous.logEvent("[Stderr] " + line, 4);
			}
			brCleanUp.close();

			try {
				try {
					// Waits at most backupTimeout seconds; on timeout the process is killed
					// forcibly, and exitValue below decides the result.
					if (!(process.waitFor(backupTimeout, TimeUnit.SECONDS))) {
						Miscellaneous.logEvent("Timeout of " + String.valueOf(backupTimeout) + " seconds reached. Killing attempt.", 3);
						process.destroyForcibly();
					}
				} catch (NoSuchMethodError e) {
					// waiting with a timeout is not available on older runtimes
					process.waitFor();
				}
				// Only exit code 0 counts as success; any other code falls through to the failure
				// log and false.
				int returnCode = process.exitValue();
				if (returnCode == 0) {
					Miscellaneous.logEvent("Database backup successfull.", 4);
					return true;
				}
			} catch (InterruptedException e) {
				Miscellaneous.logEvent("Waiting for database backup process failed: " + Miscellaneous.getStackTraceAsString(e), 4);
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
		// The common exit for a nonzero exit code, an interrupted wait and any I/O error.
		Miscellaneous.logEvent("Database backup failed.", 4);
		return false;
		
	}
	
	/**
	 * Returns the first line printed by which mysqldump, or ./mysqldump in the working directory
	 * when which prints nothing, cannot be started or the wait is interrupted.
	 */
	String getMysqldumpPath() {
		String defaultBin = "./mysqldump";
		String whichCommand = "which mysqldump";

		String line = null;
		OutputStream stdin = null;
		InputStream stderr = null;
		InputStream stdout = null;
		Process process = null;
		ArrayList<String> allLines = new ArrayList<String>();
		try {
			// Needs a which command on the path; where it is missing, exec throws an IOException
			// and the fallback path is returned.
			process = Runtime.getRuntime().exec(whichCommand);

			stdin = process.getOutputStream();
			stderr = process.getErrorStream();
			stdout = process.getInputStream();

			line = "param1" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			line = "param2" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			line = "param3" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			stdin.close();

			BufferedReader brCleanUp = null;
			
			// Clean up the child process' standard output 
			brCleanUp = new BufferedReader(new InputStreamReader(stdout));
			while ((line = brCleanUp.readLine()) != null) {
				Miscellaneous.logEvent("[Stdout] " + line, 4);
				allLines.add(line);
			}
			brCleanUp.close();

			// Clean up the child process' standard error
			brCleanUp = new BufferedReader(new InputStreamReader(stderr));
			while ((line = brCleanUp.readLine()) != null) {
				Miscellaneous.logEvent("[Stderr] " + line, 4);
			}
			brCleanUp.close();
			
			try {
				process.waitFor();
				// Decides only after the process has ended; of several output lines, only the
				// first is used.
				if (allLines.size() > 0) {
					Miscellaneous.logEvent("Have found mysql dump binary on system: " + allLines.get(0), 4);
					return allLines.get(0);
				} else {
					Miscellaneous.logEvent("Have not found mysql dump binary on system. Using the one shipped with this application.", 4);
					return defaultBin;
				}
			} catch (InterruptedException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
		} catch (IOException e1) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e1), 1);
		}
		Miscellaneous.logEvent("Error checking for mysql dump command. Using the one shipped with this application.", 4);
		return defaultBin; // default setting
	}

}
