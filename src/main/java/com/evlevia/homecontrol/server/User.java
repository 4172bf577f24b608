/*
 * Manages user accounts stored in the users table and decides whether connecting clients and relay
 * servers may log in. Static methods create, rename, delete and re-password rows, and each
 * successful write raises the ClientHandler change bit when a ClientHandler instance exists.
 * Instance methods load one row into the inherited UserTemplate fields, write it back, or flip its
 * at-home flag, which then runs the rules tied to users. Passwords are kept as PBKDF2 strings of
 * the form iterations:salt:hash in hex, made by generateStrongPasswordHash and checked by
 * validatePassword. authenticateClient sends user credentials to the database check or to the
 * nested LdapAuth class, chosen by Settings.authenticationMode, and checks relay servers against a
 * pre-shared key.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.Diverse;
import com.evlevia.homecontrol.common.RuleTemplate;
import com.evlevia.homecontrol.common.UserTemplate;

import java.io.File;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The inherited template holds the id, username, e-mail address, identifier, at-home flag and
 * last-update time that the database methods here read and write.
 */
public class User extends UserTemplate {
	
	/**
	 * The boolean result of readFromDb is discarded, so a username with no matching row is not
	 * reported by this constructor; callers must check the loaded fields themselves.
	 */
	public User(String username) {
		this.setUsername(username);
		this.readFromDb();
	}
	
	/**
	 * readFromDb looks up by id only when it is positive, so an id of 0 or less is never used as a
	 * key here.
	 */
	public User(long id) {
		this.setId(id);
		this.readFromDb();
	}
	
	public User() {
		// Used for initialization
	}

	/**
	 * Inserts a new account and returns true once at least one row was written; the generated id
	 * is only logged, not returned. Any SQL or hashing failure is logged, copied into the
	 * ClientHandler's last error, and yields false.
	 */
	public static boolean createUser(String username, String password, String emailAddress) {		
		
		String query = "INSERT INTO users (users.username, users.password, users.emailAddress, users.useridentifier, users.lastUpdate) VALUES (?, ?, ?, ?, ?)";
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		try {
			// The password is hashed before the statement is prepared, so a hashing failure never
			// reaches the database; the stored value is '1000:', 32 hex digits of salt, ':' and
			// 128 hex digits of hash.
			String passwordHash = generateStrongPasswordHash(password);
			
			PreparedStatement preparedStmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			preparedStmt.setString(1, username);
			preparedStmt.setString(2, passwordHash);
			preparedStmt.setString(3, emailAddress);
			// The user identifier is a fresh 16-character random string drawn from the 62 letters
			// and digits.
			preparedStmt.setString(4, generatePassword(16, true, true, true, false));
			// lastUpdate is stored as epoch milliseconds taken from the current Calendar.
			preparedStmt.setLong(5, getCurrentDateTime().getTimeInMillis());
			
			Miscellaneous.logEvent(preparedStmt.toString(), 5);

			long numAffectedRows = preparedStmt.executeUpdate();
			ResultSet rs = preparedStmt.getGeneratedKeys();
			
			if (numAffectedRows > 0L) {
				if (rs.next()) {
					Miscellaneous.logEvent("INSERT-ID: " + String.valueOf(rs.getInt(1)), 5);
				}
				
				ClientHandler ch = ClientHandler.getInstance();
				if (ch != null) {
					// The change bit is set through the class, but only after confirming that a
					// ClientHandler instance exists.
					ClientHandler.setChangeBit(true);
				}
				
				return true; // User created successfully
			} else {
				Miscellaneous.logEvent("User creation failed.", 1);
			}
			
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());

		} catch (NoSuchAlgorithmException e) {
			Miscellaneous.logEvent("Error creating password hash.", 1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());

		} catch (InvalidKeySpecException e) {
			Miscellaneous.logEvent("Error creating password hash.", 1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Renames the row currently called username and replaces its e-mail address and lastUpdate,
	 * returning false when no row had that name or the statement failed.
	 */
	public static boolean changeUser(String username, String newUsername, String emailAddress) {
		String query = "UPDATE users SET users.username=?, users.emailAddress=?, users.lastUpdate=? WHERE users.username=?";
		Connection conn = DatabaseHandler.getInstance().getConnection();
				
		try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
			preparedStmt.setString(1, newUsername);
			preparedStmt.setString(2, emailAddress);
			preparedStmt.setLong(3, getCurrentDateTime().getTimeInMillis());
			preparedStmt.setString(4, username);
			
			Miscellaneous.logEvent(preparedStmt.toString(), 5);
			
			long numAffectedRows = preparedStmt.executeUpdate();

			if (numAffectedRows > 0L) {
				
				ClientHandler ch = ClientHandler.getInstance();
				if (ch != null) {
					ClientHandler.setChangeBit(true);
				}
				
				return true; // User changed successfully
			} else {
				return false;
			}
			
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Deletes by username; false means no row matched or the statement failed, and the change bit
	 * is raised only for an actual deletion.
	 */
	public static boolean deleteUser(String username) {
		
		String query = "DELETE FROM users WHERE users.username=?"; 
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
			preparedStmt.setString(1, username);
			
			Miscellaneous.logEvent(preparedStmt.toString(), 5);
			
			long numAffectedRows = preparedStmt.executeUpdate();
			
			Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
			
			if (numAffectedRows > 0L) {
				
				ClientHandler ch = ClientHandler.getInstance();
				if (ch != null) {
					ClientHandler.setChangeBit(true);
				}
				
				return true; // User deleted successfully
			} else {
				return false;
			}
			
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * The old password is always checked against the stored database hash, even when logins are
	 * configured for LDAP, so this only succeeds for accounts whose hash lives in the users table.
	 */
	public static boolean changeUserPassword(String username, String oldPassword, String newPassword) {

		if (!authenticateMysql(username, oldPassword)) {
			Miscellaneous.logEvent("OldPassword is wrong.", 2);
			return false;
		}
		
		try {
			// A new random salt is generated here, so changing to the same password still stores a
			// different string.
			String encryptedPassword = generateStrongPasswordHash(newPassword);
			
			String query = "UPDATE users SET users.password=? WHERE users.username=?";
			Miscellaneous.logEvent(query, 5);
			
			Connection conn = DatabaseHandler.getInstance().getConnection();
			try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
				preparedStmt.setString(1, encryptedPassword);
				preparedStmt.setString(2, username);
				
				long numAffectedRows = preparedStmt.executeUpdate();
				
				Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
				
				if (numAffectedRows > 0L) {
					
					ClientHandler ch = ClientHandler.getInstance();
					if (ch != null) {
						ClientHandler.setChangeBit(true);
					}
					
					return true;
				} else {
					return false;
				}
				
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				ClientHandler.getInstance().setLastError(e.getMessage());
				return false;
			}
			
		} catch (NoSuchAlgorithmException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
			return false;
		} catch (InvalidKeySpecException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Derives a 64-byte key (64 * 8 bits) from the password with PBKDF2-HMAC-SHA1, 1000 iterations
	 * and a 16-byte random salt. The result records every input needed to check it later: the
	 * count, then 32 hex characters of salt and 128 hex characters of hash, joined by colons.
	 */
	public static String generateStrongPasswordHash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		int iterations = 1000;
		char[] chars = password.toCharArray();
		byte[] salt = getSalt();		
		PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 64 * 8);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] hash = skf.generateSecret(spec).getEncoded();
		
		return iterations + ":" + toHex(salt) + ":" + toHex(hash);
	}

	/**
	 * Each call returns 16 new random bytes, so two hashes of the same password differ.
	 */
	private static byte[] getSalt() throws NoSuchAlgorithmException {
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		byte[] salt = new byte[16];
		sr.nextBytes(salt);
		return salt;
	}

	/**
	 * BigInteger drops leading zeros, so its hex text can be shorter than two digits per byte, and
	 * the gap is filled with zeros. Example: a 16-byte array starting 0x00 0x0A gives 29 digits,
	 * paddingLength is 32 - 29 = 3, and '000' is prepended.
	 */
	private static String toHex(byte[] array) throws NoSuchAlgorithmException {
		BigInteger bi = new BigInteger(1, array);
		String hex = bi.toString(16);
		int paddingLength = (array.length * 2) - hex.length();
		if (paddingLength > 0) {
			// The format '%0Nd' applied to 0 prints exactly N zeros, e.g. '%03d' gives '000'.
			return String.format("%0"  + paddingLength + "d", 0) + hex;
		} else {
			return hex;
		}
	}

	/**
	 * Re-derives a key from the candidate password using the iteration count, salt and key length
	 * read from the stored string, so stored hashes made with other counts or lengths still
	 * verify. The stored string needs at least three colon-separated parts; with fewer,
	 * ArrayIndexOutOfBoundsException escapes, and a non-numeric count throws
	 * NumberFormatException.
	 */
	public static boolean validatePassword(String originalPassword, String storedPassword) throws NoSuchAlgorithmException, InvalidKeySpecException {
		String[] parts = storedPassword.split(":");
		int iterations = Integer.parseInt(parts[0]);		
		byte[] salt = fromHex(parts[1]);		
		byte[] hash = fromHex(parts[2]);
		
		PBEKeySpec spec = new PBEKeySpec(originalPassword.toCharArray(), salt, iterations, hash.length * 8);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] testHash = skf.generateSecret(spec).getEncoded();

		// Constant-time comparison
		int diff = hash.length ^ testHash.length;
		
		// diff starts non-zero when the lengths differ, so a hash of another length never matches
		// even if its common prefix agrees; every byte pair is folded in with no early exit.
		for (int i = 0; i < hash.length && i < testHash.length; i++) {
			diff |= hash[i] ^ testHash[i];
		}

		if (diff == 0) {
			return true;			
		} else {
			return false;
		}
	}

	/**
	 * Reads the string two hex digits at a time; an odd trailing digit is ignored, and a pair such
	 * as 'ff' parses to 255, which the cast stores as the byte -1.
	 */
	private static byte[] fromHex(String hex) throws NoSuchAlgorithmException {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
		    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		
		return bytes;
	}
	
	/**
	 * Builds a string of the given length from the enabled character groups, picking each position
	 * independently with SecureRandom. At least one group must be enabled, because nextInt(0)
	 * throws IllegalArgumentException on an empty alphabet; a length of 0 returns an empty string.
	 */
	private static String generatePassword(int length, boolean lowerCase, boolean upperCase, boolean numbers, boolean specialCharacters) {
		  String alphabet = "";
		
		  if (lowerCase) {
			  alphabet += "abcdefghijklmnopqrstuvwxyz";
		  }
		  
		  if (upperCase) {
			  alphabet += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		  }
		
		  if (numbers) {
			  alphabet += "0123456789";
		  }
		  
		  if (specialCharacters) {
			  alphabet += "<>?/;:/*-+.#$%^&£!";
		  }
		  
		  int alphabetLength = alphabet.length();
		  String generatedPassword = "";
		  SecureRandom random = new SecureRandom();
		  		  		  
		  for (int i = 0; i < length; i++) {
		    int rand = random.nextInt(alphabetLength);
		    generatedPassword += alphabet.charAt(rand);
		  }
		  
		  return generatedPassword;
	}
	
	/**
	 * Returns true only for a recognised prefix whose credentials pass; relay servers send
	 * 'AUTH-SERVER:' followed by the pre-shared key, and any other message is logged and refused.
	 */
	public static boolean authenticateClient(String message) {
		Miscellaneous.logEvent("Server: Checking client's credentials.", 2);
		
		// Expected form is "AUTH-USER:username:password". The password is everything after the
		// second colon, so it may contain ':'. A message without a password field is refused.
		if (message.startsWith("AUTH-USER:")) {
			message = message.replace("AUTH-USER:", "");
			String[] credentials = message.split(":", 2);
			Miscellaneous.logEvent("Server: Client sent " + credentials[0] + "/" + passwordMaskString, 5);
			
			return credentials.length == 2 && authenticateUser(credentials[0], credentials[1]);
		} else if (message.startsWith("AUTH-SERVER:")) {
			message = message.replace("AUTH-SERVER:", "");
			
			if (authenticateServer(message)) {
				Miscellaneous.logEvent("Server: Checking server's credentials. -> done with positive result", 2);
				return true;
			} else {
				String error = "Server: Checking server's credentials. -> done with negative result";
				Miscellaneous.logEvent(error, 2);
				ClientHandler.getInstance().setLastError(error);
				return false;
			}
		
		} else {
			Miscellaneous.logEvent("Server: Connecting system didn't correctly send an authentication message.", 2);
		}
		
		return false;
	}
	
	/**
	 * Chooses the backend from Settings.authenticationMode, which must be exactly 'mysql' or
	 * 'ldap'; any other value denies. Every exception, including the NullPointerException a null
	 * mode raises in the string switch, is caught, stored as the last error and turned into false.
	 */
	public static boolean authenticateUser(String username, String password) {
		try {
			
			switch (Settings.authenticationMode) {
				case "mysql":
					if (authenticateMysql(username, password)) {
						Miscellaneous.logEvent("Server: Checking client's credentials via Mysql. -> done with positive result", 2);
						return true;
					} else {
						Miscellaneous.logEvent("Server: Checking client's credentials via Mysql. -> done with negative result", 2);
						return false;
					}
				case "ldap":
					if (authenticateLdap(username, password)) {
						Miscellaneous.logEvent("Server: Checking client's credentials via LDAP. -> done with positive result", 3);
						return true;
					} else {
						Miscellaneous.logEvent("Server: Checking client's credentials via LDAP. -> done with negative result", 2);
						return false;
					}
				default:
					Miscellaneous.logEvent("Authentication mode not configured.", 1);
					return false;
				}
			
		} catch (Exception e) {
			String error = "Error in authenticating client. Not necessarily wrong credentials. Denying access.";
			Miscellaneous.logEvent(error, 1);
			ClientHandler.getInstance().setLastError(error);
		}
		
		return false;
	}
	
	/**
	 * Looks up the stored hash for the username and checks the password against it; an unknown
	 * user, a hashing failure or an SQL error all give false, and here an SQL error is only
	 * logged, not copied to the last error.
	 */
	protected static boolean authenticateMysql(String username, String password) {
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		String query = "SELECT users.password FROM users WHERE users.username=?";
		try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
			preparedStmt.setString(1, username);
			ResultSet res = preparedStmt.executeQuery();
			
			String encryptedPasswordFromDatabase = "";
			if (res.next()) {
				encryptedPasswordFromDatabase = res.getString("users.password");

				try {
					if (validatePassword(password, encryptedPasswordFromDatabase)) {
						return true;
					} else {
						return false;
					}
				} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
					Miscellaneous.logEvent("Error authenticating user via Mysql.", 2);
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
					return false;
				}
			} else {
				return false;
			}

		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
		
		return false;
	}
	
	protected static boolean authenticateLdap(String username, String password) {
		return LdapAuth.checkUser(username, password);
	}
	
	/**
	 * The whole remainder of the message must equal Settings.serverRelayPsk exactly.
	 */
	public static boolean authenticateServer(String psk) {
		if (Settings.serverRelayPsk.length() > 0) {
			return psk.equals(Settings.serverRelayPsk);
		} else {
			return false; // Deny access if PSK was not set in configuration file
		}
	}
	
	/**
	 * Checks credentials by binding to the configured LDAP hosts and then requiring membership of
	 * Settings.ldapMemberGroup, remembering successful username and password pairs in memory.
	 */
	public static class LdapAuth {
		/**
		 * Entries are {username, password}; the list is shared by logins and the refresh timer,
		 * whose methods are synchronized on LdapAuth.
		 */
		private static ArrayList<String[]> authenticationCache = new ArrayList<String[]>(); // ArrayList with elements: username, password
				
		/**
		 * Both are assigned by startCacheRefresher; timer stays null until then, which
		 * stopCacheRefresher tolerates.
		 */
		private static TimerTask cacheRefresher = null;
		private static Timer timer = null;
		
		/**
		 * Runs refreshCache at once and then every Settings.ldapCacheRefresh minutes, e.g. 15
		 * gives a period of 15 * 60 * 1000 = 900000 ms. Timer rejects a period of 0 or less, so
		 * this should be called only when caching is enabled.
		 */
		public static void startCacheRefresher() {
			cacheRefresher = new TimerTask() {
				@Override
				public void run() {
					refreshCache();
				}
			};
				
			timer = new Timer();
			timer.scheduleAtFixedRate(cacheRefresher, new Date(), Settings.ldapCacheRefresh * 60 * 1000);
		}
		
		/**
		 * Cancelling the Timer stops further refreshes; the cached entries stay in the list.
		 */
		public static void stopCacheRefresher() {
			if (timer != null) {
				timer.cancel();
			}
		}
		
		/**
		 * With caching on, a cached username, compared ignoring case, is answered from the cache
		 * alone: the password must equal the cached one exactly, and a mismatch returns false
		 * without asking LDAP. Unknown users go to LDAP and are cached only on success. Being
		 * synchronized, this waits while refreshCache re-checks entries.
		 */
		public static synchronized boolean checkUser(String username, String password) {
			if (Settings.ldapCacheRefresh > 0) {
				for (String[] userPass : authenticationCache) {
					if (userPass[0].toLowerCase().equals(username.toLowerCase())) {						
						boolean pass = userPass[1].equals(password);
						
						if (pass) {
							Miscellaneous.logEvent("User " + username + " authenticated via authentication cache.", 2);
							return true;
						} else {
							return false;
						}
					}
				}
				
				//User not in cache
				if (checkUserDo(username, password)) {
					Miscellaneous.logEvent("Adding user " + username + " to authentication cache.", 3);
					// The username is stored as typed, but later lookups still match it in any
					// letter case.
					authenticationCache.add(new String[] {username, password});
					return true;
				} else {
					return false;
				}
			} else {
				// Caching disabled
				return checkUserDo(username, password);
			}
		}
		
		/**
		 * Tries the hosts in Settings.ldapHosts in order. A rejected bind returns false at once
		 * without trying further hosts, while any other failure, such as a connection or search
		 * error, is logged and moves on to the next host; false comes back when every host fails.
		 */
		private static boolean checkUserDo(String username, String password) {
			// An empty password would make the simple bind anonymous, which proves nothing.
			if (password.isEmpty()) {
				return false;
			}
			for (String ldapServer : Settings.ldapHosts) {
				Miscellaneous.logEvent("Connecting to LDAP server " + ldapServer + "...", 3);
				
			    try {
			        Hashtable<String, String> ldapEnv = new Hashtable<String, String>();

			        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			        
			        // For LDAPS the keystore file must exist; its path and password become
			        // JVM-wide system properties used as both key store and trust store, and a
			        // missing file denies the login without trying any other host.
			        if (Settings.ldapUseSsl) {
				        ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
				        ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");
				        ldapEnv.put(Context.PROVIDER_URL, "ldaps://" + ldapServer);
				        
					      File ksFile = new File(Settings.keystoreFilename);
					      if (ksFile.exists()) {
							System.setProperty("javax.net.ssl.keyStore", Settings.keystoreFilename);
							System.setProperty("javax.net.ssl.keyStorePassword", Settings.keystorePassword);
							System.setProperty("javax.net.ssl.trustStore", Settings.keystoreFilename);
							System.setProperty("javax.net.ssl.trustStorePassword", Settings.keystorePassword);
					      } else {
							Miscellaneous.logEvent("Error prior to connecting LDAP: KeyStore file could not be found. Without this no secure connection can be established.", 1);
							return false;
						  }
				        
			        } else {
			        	ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
				        ldapEnv.put(Context.PROVIDER_URL, "ldap://" + ldapServer);
			        }
			        
			        // The bind principal is username@ldapDomain, so the bind itself proves the
			        // password: creating the InitialDirContext throws AuthenticationException on
			        // wrong credentials.
			        ldapEnv.put(Context.SECURITY_PRINCIPAL, username + "@" + Settings.ldapDomain);
			        ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
			        
			        DirContext ctx = new InitialDirContext(ldapEnv);
			        
			        Miscellaneous.logEvent("Bind successfull -> User credentials of " + username + " are correct. Checking if authorized...", 3);			        
			        
					SearchControls searchCtls = new SearchControls();
					String[] returnedAtts = {Settings.ldapUserAttribute}; // User
					searchCtls.setReturningAttributes(returnedAtts);
					searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
					
					// Lists only user objects that are members of the configured group, fetching
					// just the configured user attribute for each.
					String searchFilter = "(&(objectClass=user)(memberOf=" + Settings.ldapMemberGroup + "))";
					String searchBase = Settings.ldapBasePath;
			    	
					int totalResults = 0;
					NamingEnumeration<SearchResult> answer = ctx.search(searchBase, searchFilter, searchCtls);
					
					String ldapUserName;
					
					// A successful bind is not enough: the user must appear among the group's
					// members, matched on the user attribute ignoring case, e.g. 'Alice' matches
					// 'alice'.
					while (answer.hasMoreElements()) {
					      SearchResult sr = answer.next();
					      totalResults++;
					      Attributes attrs = sr.getAttributes();
					
					      Attribute attr = attrs.get(Settings.ldapUserAttribute);
					      // A result without the attribute makes attrs.get return null; the
					      // resulting exception is caught below and handled like a host failure.
					      ldapUserName = (String) attr.get();
					      
					      if (ldapUserName.toLowerCase().equals(username.toLowerCase())) {
					    	  ctx.close();
					    	  return true; //User is a member of allowed group
					      }
					}
					
			        // No member matched, so this host answers false and no later host is tried.
			        ctx.close();
			        return false;

			    } catch (AuthenticationException e) {
			    	Miscellaneous.logEvent("User provided wrong credentials.", 2);
			    	return false;
					
			    } catch (Exception e) {
			    	Miscellaneous.logEvent(" Search error: " + e, 1);
			    	Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			    }
			}
			
			return false;
		}
		
		/**
		 * Re-validates every cached pair against LDAP and drops those that no longer pass, so a
		 * changed password or removed group membership takes effect at the next refresh. An
		 * unreachable LDAP also fails checkUserDo and so removes entries. Removal goes through the
		 * iterator to avoid a ConcurrentModificationException.
		 */
		private static synchronized void refreshCache() {
			Miscellaneous.logEvent("Refreshing LDAP cache...", 4);
			
			Iterator<String[]> iterator = authenticationCache.iterator();
			while (iterator.hasNext()) {
				String[] userPass = iterator.next();
				if (!checkUserDo(userPass[0], userPass[1])) {
					Miscellaneous.logEvent("Removing user " + userPass[0] + " from authentication cache.", 2);
					iterator.remove();
				}
			}
			
			Miscellaneous.logEvent("Refreshing LDAP cache done.", 4);
		}
	}
	
	/**
	 * Reads all ids sorted by username, then builds each User through the id constructor, which
	 * runs one more query per user. Returns null, not an empty list, when the id query fails.
	 */
	public static ArrayList<User> getAllUsers() {
		ArrayList<User> userList = new ArrayList<User>();		
		Connection conn = DatabaseHandler.getInstance().getConnection();	
		
		try (Statement st = conn.createStatement()) {
			ResultSet res = st.executeQuery("SELECT users.id FROM users ORDER BY users.username ASC");
			
			while (res.next()) {
				User newUser = new User (
					res.getLong("users.id")
				);
				
				userList.add(newUser);
			}
			
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 3);
			return null;
		}
		
		return userList;
	}
	
	/**
	 * Loads every user and keeps those whose stored home flag is set.
	 */
	public static ArrayList<User> getUsersAtHome() {
		ArrayList<User> usersAtHomeList = new ArrayList<User>();
		
		for (User u : getAllUsers()) {
			if (u.isAtHome()) {
				usersAtHomeList.add(u);
			}
		}
				
		return usersAtHomeList;
	}
	
	/**
	 * Fills this object from one row, looking up by id when it is positive and otherwise by a
	 * non-empty username; the other key is then copied from the row. Returns false when neither
	 * key is set, no row matches or the query fails, leaving the fields unchanged.
	 */
	public boolean readFromDb() {
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		if (this.getId() > 0) { //According to ID
			String query = "SELECT * FROM users WHERE users.id=?";
			try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
				preparedStmt.setLong(1, this.getId());
				
				ResultSet res = preparedStmt.executeQuery();
				
				if (res.next()) {
					this.setUsername(res.getString("users.username"));
					// The home column holds an integer that Diverse.intToBool converts to the
					// flag.
					this.setAtHome(Diverse.intToBool(res.getInt("users.home")));
					this.setEmailAddress(res.getString("users.emailAddress"));
					this.setUserIdentifier(res.getString("users.userIdentifier"));
					this.setLastUpdate(res.getLong("users.lastUpdate"));
				} else {
					return false; //User seems to not exist.
				}
				
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				return false;
			}
		} else if (this.getUsername().length() > 0) {   //According to username.
			String query = "SELECT * FROM users WHERE users.username=?";
			try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
				preparedStmt.setString(1, this.getUsername());
				
				ResultSet res = preparedStmt.executeQuery();
				
				if (res.next()) {
					this.setId(res.getLong("users.id"));
					this.setAtHome(Diverse.intToBool(res.getInt("users.home")));
					this.setEmailAddress(res.getString("users.emailAddress"));
					this.setUserIdentifier(res.getString("users.userIdentifier"));
					this.setLastUpdate(res.getLong("users.lastUpdate"));
				} else {
					return false; //User seems to not exist.
				}
				
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				return false;
			}
		} else {
			return false; //No username and no id available.
		}
		
		return true;
	}
	
	/**
	 * Writes every editable field back to the row with this object's id and stamps lastUpdate with
	 * the current time; an id with no row gives zero affected rows and false.
	 */
	public boolean change() {
		String query = "UPDATE users SET users.username=?, users.emailAddress=?, users.userIdentifier=?, users.home=?, users.lastUpdate=? WHERE users.id=?";
		Connection conn = DatabaseHandler.getInstance().getConnection();
				
		try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
			preparedStmt.setString(1, this.getUsername());
			preparedStmt.setString(2, this.getEmailAddress());
			preparedStmt.setString(3, this.getUserIdentifier());
			preparedStmt.setInt(4, Diverse.boolToInt(this.isAtHome()));
			preparedStmt.setLong(5, getCurrentDateTime().getTimeInMillis());
			preparedStmt.setLong(6, this.getId());
			
			Miscellaneous.logEvent(preparedStmt.toString(), 5);
			
			long numAffectedRows = preparedStmt.executeUpdate();

			if (numAffectedRows > 0L) {
				
				ClientHandler ch = ClientHandler.getInstance();
				if (ch != null) {
					ClientHandler.setChangeBit(true);
				}
				
				return true;
			} else {
				return false;
			}
			
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Returns false without touching the database when the stored flag already equals
	 * desiredState. Otherwise it updates the row, then the in-memory flag, then runs the rules
	 * that watch users with this object; a rule failure is only logged and the method still
	 * returns true.
	 */
	public boolean changeLocation(boolean desiredState) {
		if (this.isAtHome() != desiredState) {		
			String query = "UPDATE users SET users.home=?, lastUpdate=? WHERE users.id=?";
			Connection conn = DatabaseHandler.getInstance().getConnection();
					
			try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {
				preparedStmt.setInt(1, Diverse.boolToInt(desiredState));
				preparedStmt.setLong(2, getCurrentDateTime().getTimeInMillis());
				preparedStmt.setLong(3, this.getId());
				
				Miscellaneous.logEvent(preparedStmt.toString(), 5);
				
				long numAffectedRows = preparedStmt.executeUpdate();
	
				if (numAffectedRows > 0L) {
					
					ClientHandler ch = ClientHandler.getInstance();
					if (ch != null) {
						ClientHandler.setChangeBit(true);
					}
					
					// The local flag changes only after the database write succeeded, so a failed
					// update leaves both in their old state.
					this.setAtHome(desiredState);
					
					// The list feeds only the log line below.
					ArrayList<User> usersAtHome = getUsersAtHome(); //Debug
					Miscellaneous.logEvent("Users currently at home: " + Miscellaneous.arrayImplode(",  ", usersAtHome.toArray(new User[usersAtHome.size()])), 4);
					
					try {
						Rule.checkRulesThatUse(RuleTemplate.RuleTriggerTemplate.Enum_ObjectType.users, this);
					} catch (Exception e) {
						Miscellaneous.logEvent("Error executing rule: " + e.getMessage(), 2);
					}
					
					return true;
				} else {
					return false;
				}
				
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				ClientHandler.getInstance().setLastError(e.getMessage());
			}
		} else {
			Miscellaneous.logEvent("User's location did not change. Aborting.", 3);
		}
		
		return false;
	}
	
	/**
	 * Loads all users and scans them, so each call costs one query per user; null means no loaded
	 * user has that id.
	 */
	public static User getById(long userId) {
		for (User u : getAllUsers()) {
			if (u.getId() == userId) {
				return u;
			}
		}

		return null;
	}

    /**
     * Returns the current time in the default time zone; callers keep only getTimeInMillis, so the
     * zone does not affect the stored value.
     */
    protected static Calendar getCurrentDateTime() {
		return Calendar.getInstance();
	}
}
