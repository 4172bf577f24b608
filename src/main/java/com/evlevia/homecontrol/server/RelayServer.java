/*
 * Talks to one relay server given as "host:port". It opens or reuses a TcpClientServer, checks the
 * server version, authenticates with the pre-shared key, then writes one relay command and reads
 * one reply, and only "SUCCESS" counts as true. Commands are sent either by calling relayCommand
 * directly or through run, which reads the task array set by setTaskParameters and keeps the
 * outcome in returnCode for getReturnCode. The client field and the useForce flag carry over
 * between calls on the same instance.
 */
package com.evlevia.homecontrol.server;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RelayServer implements Runnable {
	private String		hostname;
	private int			port;
	private boolean		useSsl;
	private TcpClientServer	client	= null;
	private Object[]		tasks;
	private boolean		useForce	= false;
	private boolean		returnCode;

	/**
	 * For "hub:9000" the hostname is "hub" and the port 9000. A string without a colon throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
	 */
	public RelayServer(String relayServer, boolean useSsl, boolean useForce) {
		String[] hostAndPort = relayServer.split(":");
		this.hostname = hostAndPort[0];
		this.port = Integer.parseInt(hostAndPort[1]);
		this.useSsl = useSsl;
		this.useForce = useForce;
	}

	public void setTaskParameters(Object... tasks) {
		this.tasks = tasks;
	}

	public boolean connect() {
		TcpClientServer conn = getConnection();
		if (conn != null)
			return true;
		else
			return false;
	}

	/**
	 * Reuses the stored client only while its socket reports connected, and restarts that client's
	 * timer; any exception during the check counts as not connected. A new client is returned only
	 * after connect, version check and authentication all succeed, otherwise null, and this method
	 * does not write it to the client field.
	 */
	private TcpClientServer getConnection() {
		boolean connected = false;
		try {
			if (client != null && client.getServerSocket()!=null && client.getServerSocket().isConnected())
				connected = true;
		}
		catch (Exception e) {
			Miscellaneous.logEvent("Not connected. Attempting new connection.", 3);			
		}

		if (!connected) {
			TcpClientServer client = new TcpClientServer(new String[] { this.hostname }, this.port, this.useSsl,
					Settings.serverRelayAutoDisconnectTime);
			Miscellaneous.logEvent("Connecting to relay-server \"" + hostname + ":" + String.valueOf(port) + "\"...", 3);
			if (client.connectToServer(new InetSocketAddress(this.hostname, this.port),
					Settings.serverRelayClientTimeout)) {
				if (client.checkServerVersion(this.hostname) && client.authenticateToServer(Settings.serverRelayPsk)) {
					Miscellaneous.logEvent("Connected to relay-server \"" + hostname + ":" + String.valueOf(port) + "\"...", 3);
					return client;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			client.resetTimer();
			return client;
		}
	}

	/**
	 * For on without force this sends "COMMAND.RELAY(SWITCH):Kitchen.Lamp;commSep1;commSep0".
	 * returnCode is reset for each call, so only this call's answer is reported.
	 */
	public boolean relayCommand(Device device, boolean desiredState, boolean useForce) throws IOException {
		returnCode = false;
		try {
			this.client = getConnection();
			if (client != null) {
				String desiredStateString = "0";
				if (desiredState)
					desiredStateString = "1";

				// Stored so that a later relayCommand(Command) on this instance sends the same
				// force flag.
				this.useForce = useForce;
				String useForceString = "0";
				if (useForce)
					useForceString = "1";

				Miscellaneous.logEvent(
						"Relaying command " + device.getRoom().getName() + "." + device.getName() + ";commSep" + desiredState, 3);
				client.writeSocket("COMMAND.RELAY(SWITCH):" + device.getRoom().getName() + "." + device.getName() + ";commSep" + desiredStateString + ";commSep"
						+ useForceString);
				String response = client.readSocket();
				Miscellaneous.logEvent(response, 4);
				if (response.equals("SUCCESS")) {
					returnCode = true;
				}
				// With an auto-disconnect time of zero or below, the connection is closed after
				// each command; otherwise it stays open for reuse.
				if (Settings.serverRelayAutoDisconnectTime <= 0)
					client.disconnectFromServer();
			}
		} catch (Exception e) {
			Miscellaneous.logEvent("Error while relaying command: " + Miscellaneous.getStackTraceAsString(e), 3);
		}
		return returnCode;
	}

	/**
	 * Sends "COMMAND.RELAY():room.device;commSepcommandName;commSep0|1"; IOExceptions from
	 * the socket propagate to the caller.
	 */
	public boolean relayCommand(Command command) throws IOException {
		returnCode = false;
		TcpClientServer client = getConnection();
		if (client != null) {
			String useForceString = "0";
			if (this.useForce)
				useForceString = "1";

			Miscellaneous.logEvent("Relaying command " + command.getDevice().getRoom().getName() + "." + command.getDevice().getName(), 3);
			client.writeSocket("COMMAND.RELAY():" + command.getDevice().getRoom().getName() + "." + command.getDevice().getName() + ";commSep" + command.getName() + ";commSep"
					+ useForceString);
			String response = client.readSocket();
			Miscellaneous.logEvent(response, 4);
			if (response.equals("SUCCESS")) {
				returnCode = true;
			}

			// Here only an auto-disconnect time of exactly zero closes the connection.
			if (Settings.serverRelayAutoDisconnectTime == 0)
				client.disconnectFromServer();
		}
		return returnCode;
	}

	@Override
	public void run() {
		try {
			// tasks must be either [Device, Boolean desiredState, Boolean useForce] or [Command];
			// the type of the first element decides which relayCommand runs.
			if (this.tasks == null)
				Miscellaneous.logEvent("No tasks defined.", 3);
			else if (this.tasks[0] instanceof Device) {
				returnCode = relayCommand(((Device) this.tasks[0]), (Boolean) this.tasks[1], (Boolean) this.tasks[2]);
			} else {
				returnCode = relayCommand((Command) this.tasks[0]);
			}
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
	}

	public boolean getReturnCode() {
		return this.returnCode;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality rests on hostname alone, so two servers on different ports of one host are
		// equal. Any other object, such as a String, is compared with the hostname directly.
		if (obj instanceof RelayServer)
			return this.hostname.equals(((RelayServer) obj).hostname);
		return this.hostname.equals(obj);
	}
}
