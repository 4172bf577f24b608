package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.client.TcpClient;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Client-server connections.
 *
 */
public class TcpClientServer extends TcpClient {

	/**
	 * One Timer, and so one background thread, runs every auto-disconnect task of this connection.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Inactivity timeout in milliseconds. The log message divides it by 1000, so 300000 is
	 * reported as 300 seconds.
	 */
	private long autoDisconnectTime = 0;

	/**
	 * Constructor for connection to server.
	 * 
	 * @param serverNames
	 *            An Array of Strings listing the possible Server-DNS-Names or
	 *            IP-Addresses.
	 * @param serverPort
	 *            The destination port of the server
	 * @param useSsl
	 *            Whether to use Ssl or not
	 * @param disconnectTimeout
	 *            Milliseconds of inactivity after which the connection is closed
	 */
	public TcpClientServer(String[] serverNames, int serverPort, boolean useSsl, long disconnectTimeout) {
		super(serverNames, serverPort, useSsl);

		this.autoDisconnectTime = disconnectTimeout;
		this.timer = new Timer();
	}

	/**
	 * Sends the relay key and reads one reply line. Any reply other than "AUTH SUCCESSFULL" closes
	 * the socket, sets serverSocket to null and returns false. An IOException returns false
	 * without closing the socket.
	 */
	public boolean authenticateToServer(String serverRelayPsk) {

		boolean returnValue = false;
		if (serverSocket != null) {
			try {

				// write credentials for server to socket and read reply
				writeSocket("AUTH-SERVER:" + serverRelayPsk);
				String response = readSocket();
				if (response.equals("AUTH SUCCESSFULL")) {
					System.out.println("Authenticated by server.");
					returnValue = true;
				} else if (response.equals("AUTH FAILED")) {
					serverSocket.close();
					serverSocket = null;
					System.out.println("Server refused credentials. Disconnected.");
					setLastErrorMessage(getErrorMessage("serverRejectedCredentials"));
					returnValue = false;
				} else if (response.equals("MAXIMUM USERS REACHED")) { // maximum
																		// users
																		// on
																		// server
																		// reached
					serverSocket.close();
					serverSocket = null;
					System.out.println("Server refused connection: Too many users.");
					setLastErrorMessage(getErrorMessage("tooManyUsers"));
					returnValue = false;
				} else {
					serverSocket.close();
					serverSocket = null;
					System.out.println("Unknown problem. Disconnected.");
					setLastErrorMessage(getErrorMessage("unknownProbemDuringConnection"));
					returnValue = false;
				}
			} catch (IOException e) {
				setLastErrorMessage(getErrorMessage("connectionFailed") + ": " + e.getMessage());
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
		} else {
			System.out.println("Can't authenticate to server before network connection has been established.");
		}
		
		// The disconnect timer is armed only after a successful authentication. resetTimer relies
		// on timerTask being set here and throws NullPointerException before that. A second
		// authentication replaces the timer, as the earlier one may be cancelled.
		if (returnValue == true){
			if (this.timerTask != null){
				this.timer.cancel();
				this.timer = new Timer();
			}
			this.timerTask = this.getNewTimerTask();
			Miscellaneous.logEvent("Arming timer for server " + getServerSocket().getInetAddress().getHostAddress(), 2);
			this.timer.schedule(timerTask, this.autoDisconnectTime);
		}
		
		return returnValue;
	}
	
	/**
	 * A TimerTask cannot be scheduled again once it has been scheduled or cancelled, so each
	 * arming needs a new instance.
	 */
	private TimerTask getNewTimerTask() {
		TimerTask newTimerTask = new TimerTask() {
	        @Override
	        public void run() {
				Miscellaneous.logEvent("Auto disconnect from server " + TcpClientServer.this.getServerSocket().getInetAddress().getHostAddress() + " due to timeout. Connection not used for " + (TcpClientServer.this.autoDisconnectTime / 1000) + " seconds.", 3);
	        	TcpClientServer.this.disconnectFromServer();
	        	// Called from its own task, cancel lets this run finish and ends the timer's thread.
	        	TcpClientServer.this.timer.cancel();
	        }
	    };
	    return newTimerTask;
	}
	
	/**
	 * Restarts the countdown. The pending task is cancelled and a new one is scheduled for
	 * autoDisconnectTime from now.
	 */
	public void resetTimer(){
		this.timerTask.cancel();
		this.timerTask = this.getNewTimerTask();
		this.timer.schedule(this.timerTask, this.autoDisconnectTime);
	}
	
}
