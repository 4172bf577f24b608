/*
 * Runs the network side of the server. startServer loads settings, reads this node's id, loads
 * rules, re-arms schedules and starts sensors, then starts one thread for each enabled listener:
 * plain or SSL client socket, and plain or SSL webserver. The client listeners accept connections
 * in a loop and hand each socket to a ClientHandler on its own thread. Handlers register and
 * unregister through synchronized methods, and each change may start the database connection
 * thread. readSocket and writeSocket carry the line-based UTF-8 protocol, with one buffered reader
 * kept per socket until its handler is unregistered.
 */
package com.evlevia.homecontrol.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Controller class, organizing the client-server-communication.
 */
public class TcpServer {

	/**
	 * Used for both the reader and the writer, so both ends of a socket agree on the charset.
	 */
	public final static String encodingUsedForSocket = "UTF-8";
	public final static int protocolVersion = 7;
	/**
	 * Filled lazily by getInstance on first call.
	 */
	protected static TcpServer instance = null;
	/**
	 * The accept loops test this only after each accept returns, so a stop takes effect after the
	 * next incoming connection.
	 */
	protected boolean stopRequested = false;
	/**
	 * Changed only inside the synchronized register/unregister methods; its size is the
	 * connected-client count.
	 */
	protected ArrayList<ClientHandler> currentlyConnectedClients = new ArrayList<ClientHandler>();
	/** One reader per client socket, so that what it reads ahead of a line is kept for the next. */
	protected Map<Socket, BufferedReader> socketReaders = new ConcurrentHashMap<Socket, BufferedReader>();

	/**
	 * Set by startServer only when the matching mode is enabled. While it stays null, the
	 * isDaemon...Alive checks report false.
	 */
	protected static Thread apiStarterThreadPlain = null;
	protected static Thread apiStarterThreadEncrypted = null;
	/**
	 * Stays 0 unless readNodeIdFromDatabase finds a positive id.
	 */
	protected static int nodeDatabaseId;

	public static boolean isDaemonPlainAlive() {
		if (apiStarterThreadPlain != null) {
			return apiStarterThreadPlain.isAlive();
		} else
			return false;
	}

	public static boolean isDaemonEncryptedAlive() {
		if (apiStarterThreadEncrypted != null) {
			return apiStarterThreadEncrypted.isAlive();
		} else
			return false;
	}

	public static TcpServer getInstance() {
		if (TcpServer.instance == null) {
			TcpServer.instance = new TcpServer();
		}
		return TcpServer.instance;
	}

	public static int getNodeDatabaseId() {
		return TcpServer.nodeDatabaseId;
	}

	// Threads
	public static Thread dbThread = null;

	/**
	 * The client is added before the check, so it counts towards the database start logic below.
	 */
	public synchronized void registerClientHandler(ClientHandler clientHandler) {
		this.currentlyConnectedClients.add(clientHandler);
		checkActionsDependingOnConnectedClients(clientHandler);
	}

	public synchronized void unregisterClientHandler(ClientHandler clientHandler) {

		// Dropping the socket's reader releases it together with any buffered data. Any exception
		// is swallowed so that the check below still runs.
		try {
			this.currentlyConnectedClients.remove(clientHandler);
			socketReaders.remove(clientHandler.getClientSocket());
		} catch (Exception e) {
		}
		checkActionsDependingOnConnectedClients(clientHandler);

	}

	public int getCurrentlyConnectedClients() {
		return this.currentlyConnectedClients.size();
	}

	/**
	 * Logs the connected host names. While at least one client is connected, it starts the
	 * database connection thread if DatabaseHandler reports no connection. A handler from one
	 * fixed address is only logged.
	 */
	private synchronized void checkActionsDependingOnConnectedClients(ClientHandler lastHandler) {

		// for debugging purposes: display a list of what clients are currently
		// connected
		String clientList = "";
		for (ClientHandler handler : this.currentlyConnectedClients) {
			try {
				clientList += handler.getClientSocket().getInetAddress().getHostName() + ", ";
			} catch (Exception e) {
				// Host name lookup may fail. The fallback uses the textual address with the '/'
				// that InetAddress.toString inserts removed.
				clientList += handler.getClientSocket().getInetAddress().toString().replace("/", "") + ", ";
			}
		}
		if (clientList.length() > 0) {
			// Strips the trailing ", ", so "a, b, " becomes "a, b". Skipped when the list is
			// empty.
			clientList = clientList.substring(0, clientList.length() - 2);
		}
		Miscellaneous.logEvent("Amount of currently connected clients: " + this.currentlyConnectedClients.size()
				+ ". Those are: " + clientList, 2);

		if (this.currentlyConnectedClients.size() > 0) {

			if (!lastHandler.getClientSocket().getInetAddress().toString().contains("192.168.198.37")) {

				if (!DatabaseHandler.getInstance().isConnectedToDatabase()) {
					// DATABASE
					if (TcpServer.dbThread == null
							| (TcpServer.dbThread != null && TcpServer.dbThread.isAlive() == false)) {
						// create database handler
						TcpServer.dbThread = new Thread(DatabaseHandler.getInstance());
						TcpServer.dbThread.setName("Thread-DB-conn");
					}
					// start db
					if (!TcpServer.dbThread.isAlive()) {
						TcpServer.dbThread.start();
					}
				}
			} else {
				Miscellaneous.logEvent("Kind of ignoring requests from this IP address.", 4);
			}

		}

	}

	public TcpServer() {

	}

	/**
	 * Starts the TCP-Server - Loads settings and starts encrypted and/or plain
	 * sockets.
	 */
	public void startServer() {
		Miscellaneous.logEvent("Server starting.", 1);

		// load settings
		if (Settings.loadSettings(true, false)) {
			// read nodeDatabaseId:
			readNodeIdFromDatabase();
			DeviceS20HC.useWatchdog = Settings.s20useWatchdog;
			Rule.getAllRules();
			Schedule.reArmAllSchedules();
			// start sensors
			try {
				Sensor.startAllSensors();
			} catch (Exception e) {
				Miscellaneous.logEvent("Error starting sensors.", 1);
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}

			// Each enabled mode gets its own Starter thread, so startServer returns while each
			// listener blocks in its own thread.
			if (Settings.useSsl) {
				// start daemon encrypted
				Miscellaneous.logEvent("Starting daemon in SSL mode in new thread.", 1);
				Starter s = new Starter(this, false, true);
				TcpServer.apiStarterThreadEncrypted = new Thread(s);
				TcpServer.apiStarterThreadEncrypted.setName("Thread-apiStarterEncrypted");
				TcpServer.apiStarterThreadEncrypted.start();
			}
			if (Settings.usePlain) {
				// start daemon plain
				Miscellaneous.logEvent("Starting daemon in plain mode in new thread.", 1);
				Starter s = new Starter(this, false, false);
				TcpServer.apiStarterThreadPlain = new Thread(s);
				TcpServer.apiStarterThreadPlain.setName("Thread-apiStarterPlain");
				TcpServer.apiStarterThreadPlain.start();
			}

			if (Settings.useWebserverSsl) {
				// start webserver encrypted
				Starter s = new Starter(this, true, true);
				Thread webserverStarterThread = new Thread(s);
				webserverStarterThread.setName("Thread-sslStarter-WebserverSsl");
				webserverStarterThread.start();
			}
			if (Settings.useWebserverPlain) {
				// start webserver plain
				Starter s = new Starter(this, true, false);
				Thread webserverStarterThread = new Thread(s);
				webserverStarterThread.setName("Thread-plainStarter-WebserverPlain");
				webserverStarterThread.start();
			}

			// cache invalidator
			if (Settings.authenticationMode.equals("ldap") && Settings.ldapCacheRefresh > 0) {
				User.LdapAuth.startCacheRefresher();
			}

		}

		// Runs whether or not settings loaded.
		invalidateCaches();
	}

	public static void invalidateCaches() {
		Miscellaneous.logEvent("Invalidating caches.", 5);
		Room.invalidateCache();
		Rule.invalidateCache();
		Device.invalidateCache();
	}

	/**
	 * Returns true only when the first row holds a positive id. The loop returns on its first row,
	 * so later rows are never read, and an empty result yields false.
	 */
	private boolean readNodeIdFromDatabase() {
		DatabaseHandler dbHandler = DatabaseHandler.getInstance();
		Connection conn = dbHandler.getConnection();
		PreparedStatement st;
		try {
			String query = "SELECT nodes.id FROM nodes WHERE nodes.name=?";
			st = conn.prepareStatement(query);
			st.setString(1, Settings.nodeName);
			Miscellaneous.logEvent(query, 5);
			ResultSet res = st.executeQuery();

			while (res.next()) {
				int id = res.getInt("nodes.id");
				if (id > 0) {
					TcpServer.nodeDatabaseId = id;
					return true;
				} else {
					return false;
				}
			}
			return false;
		} catch (SQLException e) {
			Miscellaneous.logEvent("Error reading database id for this node: " + e.getMessage() + " "
					+ Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// warning: finalize() is deprecated
		if (Settings.authenticationMode.equals("ldap") && Settings.ldapCacheRefresh > 0) {
			// Stops the refresher under the same condition startServer used to start it.
			User.LdapAuth.stopCacheRefresher();
		}
		super.finalize();
	}

	/**
	 * Maps its two flags to one of the four blocking start methods so that startServer can run
	 * each on a separate thread. For example, (true, true) runs the SSL webserver and (false,
	 * false) runs the plain daemon.
	 */
	private class Starter implements Runnable {

		private TcpServer tcpServerRef = null;
		private boolean startSsl = false;
		private boolean startWebserver = false;

		public Starter(TcpServer tcpServerRef, boolean startWebserver, boolean startSsl) {
			this.tcpServerRef = tcpServerRef;
			this.startWebserver = startWebserver;
			this.startSsl = startSsl;
		}

		@Override
		public void run() {
			if (startWebserver) {
				if (startSsl) {
					tcpServerRef.startWebserverSsl();
				} else {
					tcpServerRef.startWebserverPlain();
				}
			} else if (startSsl) {
				tcpServerRef.startDaemonSsl();
			} else {
				tcpServerRef.startDaemonPlain();
			}
		}

	}

	/**
	 * Starts webserver.
	 */
	private void startWebserverPlain() {

		// A port already in use stops the whole process with code 1, not just this listener. Other
		// IO errors are only logged, and the thread ends.
		try {
			Webserver.start(false);
		} catch (BindException e) {
			Miscellaneous.logEvent("Port " + Settings.webserverPortPlain
					+ " already seems to be in use. Stopping server...", 1);
			System.exit(1);
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}

	}

	/**
	 * Starts webserver with Ssl.
	 */
	public void startWebserverSsl() {

		try {
			Webserver.start(true);
		} catch (BindException e) {
			Miscellaneous.logEvent("Port " + Settings.webserverPortSsl
					+ " already seems to be in use. Stopping server...", 1);
			System.exit(1);
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
	}

	/**
	 * Starts daemon. (non-Ssl)
	 */
	private void startDaemonPlain() {
		ServerSocket serverSocket = null;

		try {
			// try to listen on the desired port.
			Miscellaneous.logEvent("Starting regular socket for unencrypted communication on port "
					+ String.valueOf(Settings.listenPortPlain) + "...", 2);
			serverSocket = new ServerSocket(Settings.listenPortPlain);

			Miscellaneous.logEvent("Server started (unencrypted).", 1);

			while (stopRequested == false) {

				// listening
				Miscellaneous.logEvent("Waiting for connection.", 2);

				// Blocks until a client connects. Each client then runs on its own ClientHandler
				// thread, so the loop returns to accept at once.
				Socket clientSideConnection = serverSocket.accept();

				Miscellaneous.logEvent("Server - client has connected: "
						+ clientSideConnection.getRemoteSocketAddress().toString(), 2);

				ClientHandler ch = new ClientHandler(this, clientSideConnection);
				Thread plainThread = new Thread(ch); // no infinite loop during
														// accept, therefore
														// uses a thread
				plainThread.setName("Thread-plainThread");
				plainThread.start();

			}

		} catch (BindException e) {
			Miscellaneous.logEvent(
					"Port " + Settings.listenPortPlain + " already seems to be in use. Stopping server...", 1);
			// System.exit does not return, so the finally block does not run on this path.
			System.exit(1);
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		} finally {
			// at the end:
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts daemon with Ssl.
	 */
	private void startDaemonSsl() {
		SSLServerSocket sslServerSocket = null;

		try {
			// first try to listen via SSL on the desired port:
			sslServerSocket = Miscellaneous.getSslServerSocket(Settings.listenPortSsl);

			Miscellaneous.logEvent("SSL-Server started.", 1);

			while (stopRequested == false) {

				Miscellaneous.logEvent("SSL-Server - Waiting for connection.", 2);
				// The cast holds because accept on an SSLServerSocket yields SSLSocket instances.
				SSLSocket clientSideConnection = (SSLSocket) sslServerSocket.accept();
				Miscellaneous.logEvent("SSL-Server - client has connected: "
						+ clientSideConnection.getRemoteSocketAddress().toString(), 2);

				ClientHandler ch = new ClientHandler(this, clientSideConnection);
				Thread sslThread = new Thread(ch);
				sslThread.setName("Thread-sslThread");
				sslThread.start();

			}
		} catch (BindException e) {
			Miscellaneous.logEvent(
					"SSL-Port " + Settings.listenPortSsl + " already seems to be in use. Stopping SSL-Server...", 1);
			System.exit(1);
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		} finally {
			if (sslServerSocket != null) {
				try {
					sslServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads a line from the socket.
	 * 
	 * @param client
	 * @return String
	 * @throws IOException
	 */
	String readSocket(Socket client) throws IOException {
		// Keeps one reader per socket. Returns one line without its terminator, or null once the
		// peer has closed the stream.
		Miscellaneous.logEvent("Server: waiting for message", 3);

		// The reader is created on the first read and then reused. A fresh BufferedReader would
		// lose bytes the previous one had buffered past the end of the line.
		BufferedReader br = socketReaders.get(client);
		if (br == null) {
			br = new BufferedReader(new InputStreamReader(client.getInputStream(), encodingUsedForSocket));
			socketReaders.put(client, br);
		}

		String message = null;
		message = br.readLine();

		Miscellaneous.logEvent("Server: message received: " + message, 5);

		return message;
	}

	/**
	 * Writes to socket.
	 * 
	 * @param client
	 * @param message
	 * @return whether the writer reported an error
	 * @throws IOException
	 */
	boolean writeSocket(Socket client, String message) throws IOException {
		// A new writer per call carries no state between messages. checkError flushes and returns
		// true when writing failed, so false means the line went out.
		PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), encodingUsedForSocket));

		printWriter.println(message);
		boolean returnValue = printWriter.checkError();
		Miscellaneous.logEvent("Server: message sent: " + message, 5);
		printWriter.flush();

		return returnValue;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Only sets the flag. The accept loops notice it after their next accept returns.
	 */
	public void requestStop(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

}
