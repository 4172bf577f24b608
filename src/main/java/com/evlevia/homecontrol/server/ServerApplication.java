/*
 * Entry point that either runs the server or performs one administrative action and exits. With no
 * arguments it builds a TcpServer and calls startServer. Otherwise the first argument picks a
 * handler, each of which loads settings, checks what it needs from the remaining arguments,
 * delegates to User, DatabaseHandler or Miscellaneous and ends the process with System.exit. Exit
 * code 0 means success, and each action uses a nonzero failure code so scripts can tell which step
 * failed.
 */
package com.evlevia.homecontrol.server;

public class ServerApplication {

	public static void main(String[] args) {

		// if no commandline parameters have been passed, start normally - as daemon.
		if (args.length == 0) {
			// With no arguments, startServer spawns the listener threads and returns, and the
			// process keeps running on those non-daemon threads.
			TcpServer server = new TcpServer();
			server.startServer();
		}

		else {
			// first parameter detects mainly the action:
			switch (args[0]) {
			// The first argument must match exactly, case included, and the whole array is passed
			// on so handlers read their values from index 1. An unrecognised flag exits with code
			// 1.
			case "-generateConfig":
				generateConfig(args);
				break;
			case "-createUser":
				createUser(args);
				break;
			case "-changeUser":
				changeUser(args);
				break;
			case "-deleteUser":
				deleteUser(args);
				break;
			case "-changeUserPassword":
				changeUserPassword(args);
				break;
			case "-setupDatabase":
				setupDatabase();
				break;
			case "-updateDatabase":
				updateDatabase();
				break;
			case "-testEmailNotification":
				testEmailNotification();
				break;
			default:
				System.out.println("Unknown parameters.");
				System.exit(1);
			}
		}
	}

	private static void generateConfig(String[] args) {
		// The exit code only mirrors whether Settings.loadSettings succeeded; no further arguments
		// are read.
		if (Settings.loadSettings(false, true)) {
			System.exit(0);
		} else {
			System.exit(1);
		}
	}

	private static void createUser(String[] args) {
		// A settings failure exits with 3, separate from the 2 used for every other createUser
		// failure.
		if (!Settings.loadSettings(true, false)) {
			Miscellaneous.logEvent("Error loading settings.", 1);
			System.exit(3);
		}
		try {
			// Missing arguments raise ArrayIndexOutOfBoundsException here, which the catch below
			// logs, so "-createUser bob" ends with exit code 2.
			String username = args[1];
			String password = args[2];
			String emailAddress = args[3];
			String usage = "Wrong usage. Use: ... -createUser username password emailAddress"
					+ System.getProperty("line.separator")
					+ "Username is minimum 4 characters long and password is minimum 8 characters long. Email address needs to contain \"@\"";
			// check for correct syntax
			if (username.length() < 4) {
				Miscellaneous.logEvent("Username too short.", 3);
				throw new Exception(usage);
			}
			if (password.length() < 8) {
				Miscellaneous.logEvent("Password too short.", 3);
				throw new Exception(usage);
			}
			if (!emailAddress.contains("@")) {
				Miscellaneous.logEvent("Emailaddress has incorrect syntax.", 3);
				throw new Exception(usage);
			}
			// finally, try to create user:
			if (User.createUser(username, password, emailAddress)) {
				System.out.println("User has been created successfully.");
				System.exit(0);
			} else {
				System.out.println("Error creating user.");
			}
		} catch (Exception e) {
			Miscellaneous.logEvent(e.getMessage(), 1);
		}
		System.exit(2);
	}

	private static void changeUser(String[] args) {
		// Unlike createUser, the result of loading settings is ignored and the action goes ahead.
		Settings.loadSettings(true, false);
		try {
			String usage = "Wrong usage. Use: ... -changeUser username newUsername emailAddress"
					+ System.getProperty("line.separator")
					+ "while usernames are minimum 4 characters long. Email address needs to contain \"@\"";
			// check for correct syntax:
			if (args.length < 4) {
				Miscellaneous.logEvent("Not enough arguments.", 4);
				throw new Exception(usage);
			}
			String username = args[1];
			String newUsername = args[2];
			String emailAddress = args[3];
			if (username.length() < 4) {
				Miscellaneous.logEvent("Username too short.", 3);
				throw new Exception(usage);
			}
			if (newUsername.length() < 4) {
				Miscellaneous.logEvent("newUsername too short.", 3);
				throw new Exception(usage);
			}
			if (!emailAddress.contains("@")) {
				Miscellaneous.logEvent("Emailaddress has incorrect syntax.", 3);
				throw new Exception(usage);
			}

			// finally, change the user:
			if (User.changeUser(username, newUsername, emailAddress)) {
				System.out.println("User has been changed successfully.");
				System.exit(0);
			} else {
				System.out.println("Error changing user.");
			}
		} catch (Exception e) {
			Miscellaneous.logEvent(e.getMessage(), 1);
		}
		System.exit(3);
	}

	private static void deleteUser(String[] args) {
		Settings.loadSettings(true, false);
		try {
			String username = args[1];
			// Only the length is checked, so a 3-character name such as "bob" throws the usage
			// exception and exits with 4.
			if (username.length() >= 4) {
				if (User.deleteUser(username)) {
					System.out.println("User has been deleted successfully.");
					System.exit(0);
				} else {
					System.out.println("Error deleting user.");
				}
			} else {
				throw new Exception("Wrong usage. Use: ... -deleteUser username");
			}
		} catch (Exception e) {
			Miscellaneous.logEvent(e.getMessage(), 1);
		}
		System.exit(4);
	}

	private static void changeUserPassword(String[] args) {
		Settings.loadSettings(true, false);
		try {
			String username = args[1];
			String oldPassword = args[2];
			String newPassword = args[3];
			String usage = "Wrong usage. Use: ... -changeUserPassword username oldPassword newPassword"
					+ System.getProperty("line.separator")
					+ "while username is minimum 4 characters long and passwords are minimum 8 characters long.";
			// check for syntax
			if (username.length() < 4) {
				Miscellaneous.logEvent("Username too short.", 3);
				throw new Exception(usage);
			}
			// Only the new password's length is enforced; the old password goes to
			// User.changeUserPassword as given.
			if (newPassword.length() < 8) {
				Miscellaneous.logEvent("New password too short.", 3);
				throw new Exception(usage);
			}
			// finally try to change user password
			if (User.changeUserPassword(username, oldPassword, newPassword)) {
				System.out.println("User password has been changed successfully.");
				System.exit(0);
			} else {
				System.out.println("Error changing user password.");
			}
		} catch (Exception e) {
			Miscellaneous.logEvent(e.getMessage(), 1);
		}
		System.exit(5);
	}

	private static void setupDatabase() {
		// Settings are loaded before the DatabaseHandler singleton is fetched. A failed setup
		// exits with 6.
		Settings.loadSettings(false, false);
		DatabaseHandler dbHandler = DatabaseHandler.getInstance();
		boolean result = dbHandler.doInitialDatabaseSetup();
		if (result == true) {
			System.out.println("Database has successfully been setup.");
			System.exit(0);
		} else {
			System.out.println("Error setting up database from application.");
		}
		System.exit(6);
	}

	private static void updateDatabase() {
		// A failed update exits with 7.
		Settings.loadSettings(false, false);
		DatabaseHandler dbHandler = DatabaseHandler.getInstance();
		boolean result = dbHandler.updateDatabase();
		if (result == true) {
			System.out.println("Database has successfully been updated.");
			System.exit(0);
		} else {
			System.out.println("Error updating database.");
		}
		System.exit(7);
	}
	
	private static void testEmailNotification() {
		Settings.loadSettings(true, false);
		// Sends a fixed test text through the admin email path. A failure exits with 7, the same
		// code as a failed database update.
		boolean result = Miscellaneous.notifyAdminViaEmail("testtext", true, 1);
		if (result == true) {
			System.out.println("Mail notification successfull.");
			System.exit(0);
		} else {
			System.out.println("Mail notification failed.");
		}
		System.exit(7);
	}

}
