/*
 * Serves one connected peer, a user client or another server, on its own thread. It sends a
 * greeting, checks one authentication line, enforces the connected-user limit, and then handles
 * requests one at a time until an exception ends the session. analyzeMessage routes each request
 * by its text prefix to a per-area method (commands, rooms, rules, devices, device groups,
 * schedules, users, environment), which works through the model classes and writes its reply with
 * TcpServer.writeSocket: usually SUCCESS, an ERROR text or a list. List replies join each item's
 * network string with a per-type separator and send <empty> when nothing is found. handleClient
 * registers the handler with TcpServer before any I/O and unregisters it after closing the socket.
 * The static instance and change flag are shared by all handlers, and each constructor call
 * overwrites instance.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.Diverse;
import com.evlevia.homecontrol.common.RuleTemplate;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Handles communication with a client that's connected.
 */
public class ClientHandler implements Runnable {

	/**
	 * Listing the different types of connection this can handle.
	 */
	public enum connectionTypeEnum {
		/** the connection is from a client. */
		client,
		/** the connection is from a server. */
		server
	}

	/**
	 * Store this instance.
	 */
	protected static ClientHandler instance = null;
	
	/**
	 * gets this instance.
	 */
	public static ClientHandler getInstance() {
		// Returns the handler constructed most recently, because every constructor call overwrites
		// the static field; with several open connections this need not be the caller's own
		// handler.
		return instance;
	}
	
	/**
	 * This contains @see{connectionTypeEnum} and tells whether a client or a server is connected.
	 */
	protected connectionTypeEnum connectionType = null;
	/**
	 * Static, so one flag is shared by every handler; setChangeBit is the route that also logs the
	 * change and invalidates the TcpServer caches.
	 */
	protected static boolean changeBit; 
	/**
	 * Server whose writeSocket and readSocket carry all traffic of this connection.
	 */
	protected TcpServer tcpserverRef;
	protected Socket clientSocket = null;
	/**
	 * Text last passed to setLastError; the ROOM.DELETE and DEVICE.CREATE failure replies append
	 * it after "ERROR:".
	 */
	protected String lastError = null;
	/**
	 * Set only when the authentication line contains AUTH-USER; server connections leave it null,
	 * so USER.SETLOCATION depends on a client login.
	 */
	protected User user = null;
		
	public static boolean isChangeBit(){
		return changeBit;
	}
	
	public static void setChangeBit(boolean bitState) {
		// Every call, whether it sets or clears the flag, logs at level 4 and invalidates the
		// server caches.
		changeBit = bitState;
		Miscellaneous.logEvent("Data or environment change of some sort occured. Settings and stuff would now need to be reloaded.", 4);
		TcpServer.invalidateCaches();
	}
	
	public User getUser() {
		return user;
	}

	protected void setUser(User user){
		this.user = user;
	}

	/**
	 * Constructor, stores the server reference and the client's socket.
	 * @param ref The server that called the clienthandler.
	 * @param client The connecting client's socket.
	 */
	public ClientHandler(TcpServer ref, Socket client) {
		instance = this;
		tcpserverRef = ref;
		setClientSocket(client);
	}

	/**
	 * Run method from interface @see{Runnable}.
	 */
	@Override
	public void run() {
		Miscellaneous.logEvent("New Thread started.", 4);
		// Thread.setDefaultUncaughtExceptionHandler is JVM-wide, so each new connection's thread
		// reinstalls the default handler for all threads, not only for this one.
		Thread.setDefaultUncaughtExceptionHandler(Miscellaneous.getUncaughtExceptionHandler(2));
		// run only prepares logging and then delegates; the whole session runs inside handleClient
		// on this thread.
		handleClient();
	}

	/**
	 * First adds this clientHandler to the list of connected clients via @see{TcpServer.registerClientHandler}. Then it listens for incoming messages. 
	 * <li>Only handles the following 3 exceptions: IOException, NullPointerException, and Exception.</li>
	 */
	public void handleClient() {
		// Registration comes before any socket I/O, and the matching unregister call sits after
		// the try block, so it runs once the catch blocks and the socket close have completed.
		TcpServer.getInstance().registerClientHandler(this);
		//Welcoming the client
		//Trying to get and process its requests.
		try {
			String welcomeMessage = "Welcome, I speak protocol version [" + TcpServer.protocolVersion + "]. send authentication.";
			tcpserverRef.writeSocket(getClientSocket(), welcomeMessage);
			// Exactly one line is read as the authentication message; a null read makes trim throw
			// NullPointerException, which the catch below logs as a disconnect.
			String message = tcpserverRef.readSocket(getClientSocket()).trim();
			// User.authenticateClient checks the full line before the peer kind is looked at.
			if (User.authenticateClient(message)) {
				Miscellaneous.logEvent("Connecting user or system authenticated.", 3);
				// The peer kind is decided by substring rather than prefix, and AUTH-USER is
				// tested first. Example: "AUTH-USER:name:secret" becomes "name:secret" once the
				// prefix is removed, and credentials[0] is "name".
				if (message.contains("AUTH-USER")) {
					this.connectionType = connectionTypeEnum.client;
					String userData = message.replace("AUTH-USER:", ""); 
					String[] credentials = userData.split(":");
					setUser(new User(credentials[0]));
					// The logged text keeps everything up to and including the second colon, so
					// "AUTH-USER:name:secret" is logged as "AUTH-USER:name:<password masked>".
					Miscellaneous.logEvent("Server - USER-AUTH Message received: \"" + message.substring(0, message.indexOf(":", message.indexOf(":")+1)+1) + "<password masked>" + "\"", 3);
				}else if(message.contains("AUTH-SERVER")){
					this.connectionType = connectionTypeEnum.server;
					Miscellaneous.logEvent("Server - SERVER-AUTH Message received: \"AUTH-SERVER:<password masked>\"", 4);
				}else{
					// An authenticated line of neither kind leaves connectionType null, and the
					// handler still goes on to the user limit check and the request loop.
					Miscellaneous.logEvent("Server - Unknown message received: \"" + message + "\"", 3);
				}
				// The limit test is strict: with maximumLoggedInUsers at 5, a count of 4 is
				// admitted and a count of 5 is refused.
				if (TcpServer.getInstance().getCurrentlyConnectedClients() < Settings.maximumLoggedInUsers){
					tcpserverRef.writeSocket(getClientSocket(), "AUTH SUCCESSFULL");
					// Relay connections are opened in a background thread only for client logins,
					// only when relaying is enabled and at least one relay server is configured.
					// Any failure here is swallowed, so the login still goes ahead.
					try {
						//Open connection to relay servers
						if (Settings.serverRelay && Settings.serverRelayServers.length > 0
								&& connectionType == connectionTypeEnum.client) {
							Miscellaneous.logEvent("Opening relay connections to save time.", 5);
							Thread rssThread = null;
							RelayServerService rss = RelayServerService.getInstance();
							// The task is given an empty device list and this handler; what the
							// false flag means is defined in RelayServerService.
							rss.setTaskParameters(new ArrayList<Device>(),this, false);
							rssThread = new Thread(rss);
							rssThread.setName("Thread-rssThread"); //$NON-NLS-1$
							rssThread.start();
						}
					} catch (Exception e) {
						//could not create relay connection. Program should work, but slower.
					}
					// The loop has no break. It ends only when an exception escapes from it, and
					// control then passes to the outer catch blocks and the socket cleanup below.
					while (true) {
						try {
							// A null read makes trim throw. It is rethrown as an IOException
							// naming the remote address, so the IOException catch logs it as a
							// disconnect.
							message = tcpserverRef.readSocket(getClientSocket()).trim();
						} catch (java.lang.NullPointerException e) {
							throw new IOException("Null received. Client "
									+ getClientSocket().getRemoteSocketAddress().toString() + " has disconnected.");
						}
						// Requests wait until the database startup thread has finished, so no
						// handler reaches the database before it is connected; an
						// InterruptedException from join ends the session through the generic
						// catch.
						if (TcpServer.dbThread != null && TcpServer.dbThread.isAlive()) {
							Miscellaneous.logEvent("Waiting for database to get connected.", 4);
							TcpServer.dbThread.join();
						}
						// Each request is fully handled, reply included, before the next one is
						// read, so replies leave in request order.
						analyzeMessage(message);
					}
				}else{
					//Too many users connected
					Miscellaneous.logEvent("Maximum number of currently connected users ("+String.valueOf(Settings.maximumLoggedInUsers)+") reached. Kicking client that's trying to login.", 1);
					// A refused peer is told why before its socket is closed. The cleanup below
					// closes it again, and closing an already closed java.net.Socket has no
					// effect.
					tcpserverRef.writeSocket(getClientSocket(), "MAXIMUM USERS REACHED");
					getClientSocket().close();
				}
			} else {
				//Not authenticated
				Miscellaneous.logEvent("Client authentication failed.", 2);
				tcpserverRef.writeSocket(getClientSocket(), "AUTH FAILED");
				getClientSocket().close();
			}
		} catch (IOException e) {
			// IOExceptions, including the rethrown null-read case, are logged at level 1 with
			// their message only.
			Miscellaneous.logEvent("Server: " + e.getMessage(),1);
		}catch (NullPointerException e) {
			// A NullPointerException escaping the session is logged as a disconnect of the remote
			// address.
			Miscellaneous.logEvent("Client " + getClientSocket().getRemoteSocketAddress().toString() + " has disconnected.",2);
		}catch (Exception e) {
			Miscellaneous.logEvent("Unexpected exception in client connection:", 2);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
		
		
		// Runs after every path that leaves the try block through a completed catch or a normal
		// exit, including QUIT handling and refusals.
		try {
			//Making sure the socket is closed correctly
			clientSocket.close();
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
		
		// The handler leaves the server's client list only after its socket is closed.
		TcpServer.getInstance().unregisterClientHandler(this);
	}
	
	/**
	 * Breaks the received request down into handable commands.
	 * @param message Client's or server's request.
	 * @throws IOException
	 */
	private void analyzeMessage(String message) throws IOException {
			// Any exception from a sub-handler is logged and answered with "ERROR:" plus the
			// exception message, and the read loop in handleClient carries on; only an IOException
			// from writing that reply escapes.
			try {
			Miscellaneous.logEvent("Server: Analyzing client's request: \"" + message + "\"",4);
			
				// Prefix order does not matter for DEVICE. and DEVICEGROUP., because
				// "DEVICEGROUP.x" does not start with "DEVICE."; ALL.GETEVERYTHING is answered
				// with the room list.
				if (message.startsWith("COMMAND.")) {
					Miscellaneous.logEvent("Server: Client's request is command.",4);
					analyzeCommand(message);
				}else if (message.startsWith("ROOM.") || message.startsWith("ALL.GETEVERYTHING")) {
					analyzeRoom(message);
				}else if (message.startsWith("RULE.")) {
					analyzeRule(message);
				}else if (message.startsWith("DEVICE.")) {
					analyzeDevice(message);
				}else if (message.startsWith("DEVICEGROUP.")) {
					analyzeDeviceGroup(message);
				}else if (message.startsWith("SCHEDULE.")) {
					analyzeSchedule(message);
				}else if (message.startsWith("USER.")) {
					analyzeUser(message);
				}else if(message.startsWith("ENVIRONMENT.")){
					analyzeEnvironment(message);
				}else if (message.startsWith("QUIT")) {
					Miscellaneous.logEvent("Client sent disconnect command.", 3);
					// QUIT gets no reply before the socket is closed.
					getClientSocket().close();
				}else{
					Miscellaneous.logEvent("UNKNOWNCOMMAND: \"" + message + "\"", 2);
					// An unknown top-level request is echoed back in the reply and then ends the
					// connection, whereas an unknown sub-request inside most area handlers only
					// gets an ERROR reply.
					tcpserverRef.writeSocket(getClientSocket(), "UNKNOWNCOMMAND: \"" + message + "\"");
					Miscellaneous.logEvent("Unknown command. Closing socket.", 2);
					getClientSocket().close();
				}
				
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR:" + e.getMessage());
			}
	}

	private void analyzeCommand(String message) throws IOException {
		// Parsed once for every COMMAND request, and each branch reads the values by position. An
		// index past the end throws ArrayIndexOutOfBoundsException, which is answered as ERROR
		// either by the branch's own catch or by analyzeMessage.
		String[] commandParameters = Diverse.getParameters(message);
		if (message.startsWith("COMMAND.GETLIST")) {
			Miscellaneous.logEvent("Server: Client requested command list", 4);
			String response;
			try {
				// The bracket holds the room and device names joined by a dot, so
				// "COMMAND.GETLIST(Kitchen.Lamp)" yields {"Kitchen","Lamp"}.
				Device queryDevice = Device.getByLocationCode(getBracketContents(message).split("\\."));
				// A device with the S20 carrier capability is rebuilt from its id as DeviceS20HC,
				// so that class supplies the command list; the same swap is made in the
				// three-parameter branch and in DEVICE.GET.
				if(queryDevice.getCarrierTypeCapabilities().contains(Device.carrierTypeOrviboS20))
					queryDevice = new DeviceS20HC(queryDevice.getId());
				ArrayList<Command> commandList = Command.readAllForADevice(queryDevice);
				String commands = "";
				for (Command command : commandList) {
					commands += command.toNetworkString() + ";ce";
				}
				// Each command is followed by ";ce" and the last separator is cut off, so commands
				// a and b give "a;ceb"; with no commands the reply carries "<empty>".
				if (commands.length() > 0){
					//Cutting off the last separator
					commands = commands.substring(0, commands.length() - ";ce".length());
				}else{
					commands = "<empty>";
				}
				response = "COMMANDS(" + queryDevice.getRoom().getName() + "." + queryDevice.getName() + "):" + commands;
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				response = "ERROR:" + e.getMessage();
			}
			tcpserverRef.writeSocket(getClientSocket(), response);
		}else if(message.startsWith("COMMAND.CREATE")){
			try{
				Command c = new Command();
				// Everything after "COMMAND.CREATE:" is the command's network string; a parse
				// failure and a false create result both get a plain ERROR.
				c.fromNetworkString(message.replace("COMMAND.CREATE:", ""));
				if(c.create()){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				}else{
					tcpserverRef.writeSocket(getClientSocket(), "ERROR");
				}
			}catch(Exception e){
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR");
			}
		}else if(message.startsWith("COMMAND.CHANGE")){
			try{
				// The bracket holds the old command's coordinates, which are handed unchanged to
				// change.
				String oldCommandCoordinates = getBracketContents(message);
				Miscellaneous.logEvent("oldCommandCoordinates: " + oldCommandCoordinates, 5);
				// The new values follow the first colon, split on ";ce": 0 and 1 form the device's
				// location code, then 2 is the command name, 3 the carrier type, 4 the command
				// type and 5 the signal name. A non-numeric 3 or 4 throws and leads to ERROR.
				String[] valueSet = message.substring(message.indexOf(":")+1).split(";ce");

				Command c = new Command();
				c.setDevice(Device.getByLocationCode(new String[]{valueSet[0], valueSet[1]}));
				c.setName(valueSet[2]);
				c.setCarrierType(Integer.parseInt(valueSet[3]));
				c.setCommandType(Integer.parseInt(valueSet[4]));
				c.setSignalName(valueSet[5]);
				if(c.change(oldCommandCoordinates)){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				}else{
					tcpserverRef.writeSocket(getClientSocket(), "ERROR");
				}
			}catch(Exception e){
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR");
			}
		}else if (message.startsWith("COMMAND.DELETE")){
			try {
				// Parameter 0 is the device's dotted location code and parameter 1 is the command
				// name.
				String[] valueSet = Diverse.getParameters(message);
				Device d = Device.getByLocationCode(valueSet[0].split("\\."));
				Command commandToBeDeleted = new Command(d, valueSet[1]);
				if(commandToBeDeleted.delete()){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				}else{
					tcpserverRef.writeSocket(getClientSocket(), "ERROR");
				}
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR");
			}
		}else if (message.startsWith("COMMAND.RUN(SWITCHROOM)") | message.startsWith("COMMAND.RELAY(SWITCHROOM)")) {
			boolean desiredState;
			if (commandParameters[1].equals("1")) {
				desiredState = true;
			} else {
				desiredState = false;
			}
			Room roomToSwitch = new Room(commandParameters[0]);
			boolean useForce = false;
			if (commandParameters[2].equals("1")){
				useForce = true;
			}
			boolean relayCommand;
			// The flag handed to the switch methods is true for RUN and false for RELAY; every
			// switching branch applies the same rule.
			if (message.startsWith("COMMAND.RELAY(SWITCHROOM)")) {
				relayCommand = false;
			} else {
				relayCommand = true;
			}
			// A false result gives a fixed ERROR text; the details are only in the server log.
			if (roomToSwitch.switchAllDevices(desiredState, useForce,relayCommand)) {
				tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
			} else {
				tcpserverRef.writeSocket(getClientSocket(), "ERROR:Error switching all devices in room. See server log for more details.");
			}
		}else if(message.startsWith("COMMAND.RUN(SWITCHALL)") | message.startsWith("COMMAND.RELAY(SWITCHALL)")){
			boolean desiredState;
			// Here parameter 0 is the state and parameter 1 the force flag, since no room is
			// named.
			if (commandParameters[0].equals("1")) {
				desiredState = true;
			} else {
				desiredState = false;
			}
			boolean useForce = false;
			if (commandParameters[1].equals("1")){
				useForce = true;
			}
			boolean relayCommand;
			if (message.startsWith("COMMAND.RELAY")) {
				relayCommand = false;
			} else {
				relayCommand = true;
			}
			boolean returnValue = true;
				// Every room is tried even after one fails, and finally sends exactly one SUCCESS
				// or ERROR reply, whether the loop completed or threw.
				try {
					for (Room room : Room.getAllRooms(true)) {
						if (!room.switchAllDevices(desiredState, useForce,relayCommand)) {
							returnValue = false;
						}
					}
				} catch (Exception e) {
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
					returnValue = false;
				}finally{
					if(returnValue){
						tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
					}else{
						tcpserverRef.writeSocket(getClientSocket(), "ERROR:Error switching all devices in room. See server log for more details.");
					}
				}
		}else if(message.startsWith("COMMAND.RUN(SWITCHGROUP)")){
			// Parameter 0 is the group's network string; parameters 1 and 2 carry state and force
			// as in the room form.
			DeviceGroup dg = new DeviceGroup();
			dg.fromNetworkString(commandParameters[0]);
			//Reading all device data
			dg.readFromDB();
			boolean desiredState;
			if (commandParameters[1].equals("1")) {
				desiredState = true;
			} else {
				desiredState = false;
			}
			boolean useForce = false;
			if (commandParameters[2].equals("1")){
				useForce = true;
			}
			boolean relayCommand;
			// Only COMMAND.RUN(SWITCHGROUP) reaches this branch, so this test yields true here; a
			// COMMAND.RELAY(SWITCHGROUP) message is taken by the generic branch below.
			if (message.startsWith("COMMAND.RELAY")) {
				relayCommand = false;
			} else {
				relayCommand = true;
			}
			boolean returnValue = true;
			try{
				returnValue=dg.switchGroup(desiredState, useForce, relayCommand);
			}catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				returnValue = false;
			}finally{
				if(returnValue){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				}else{
					tcpserverRef.writeSocket(getClientSocket(), "ERROR:Error switching device group. See server log for more details.");
				}
			}
		}else if (message.startsWith("COMMAND.RUN(") | message.startsWith("COMMAND.RELAY(")){
			Device d;
			try {
				// A purely numeric parameter 0 is taken as a device id and anything else as a
				// dotted location code; a failed lookup is answered at once and the method
				// returns.
				if (Miscellaneous.isNumeric(commandParameters[0])) {
					d = Device.getById(Long.parseLong(commandParameters[0]));
				} else {
					d = Device.getByLocationCode(commandParameters[0].split("\\."));
				}
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR:Error reading device-" + e.getMessage());
				return;
			}
			Command c = null;
			// With bracket text SWITCH, parameter 1 is the on/off state and no Command is built;
			// any other bracket text means parameter 1 names one of the device's commands.
			// Example: "COMMAND.RUN(SWITCH)" with parameters {"12","1","0"} switches the device
			// with id 12 on, without force.
			if (!getBracketContents(message).equals("SWITCH")) {
				c = new Command(d, commandParameters[1]);
			}
			boolean relayCommand;
			if (message.startsWith("COMMAND.RELAY")) {
				relayCommand = false;
			} else {
				relayCommand = true;
			}
			boolean useForce = false;
			if (commandParameters[2].equals("1")){
				useForce = true;
			}
			if (getBracketContents(message).equals("SWITCH")) {
				boolean desiredState = false;
				if (commandParameters[1].equals("1")) {
					desiredState = true;
				}
				if (d.switchDevice(desiredState, useForce, relayCommand)){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				} else {
					tcpserverRef.writeSocket(getClientSocket(),"ERROR:Device could not be switched.");
				}
			} else {
				try{
					// c is non-null here, because the SWITCH case, the only one that leaves it
					// null, takes the other branch; execution exceptions are answered with their
					// message.
					if (c.execute(useForce,relayCommand)){
						tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
					}else{
						tcpserverRef.writeSocket(getClientSocket(),"ERROR:Command could not be ran.");
					}
				}catch (Exception e) {
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
					tcpserverRef.writeSocket(getClientSocket(), "ERROR:Command could not be ran:"+e.getMessage());
				}
			}
		}else if (commandParameters.length == 3){
			Device d;
			try {
				d = Device.getByLocationCode(new String[] {commandParameters[0], commandParameters[1]});
				//In case it's of an odd carrier type thats overriden by a special device class
				if(d.getCarrierTypeCapabilities().contains(Device.carrierTypeOrviboS20))
					d = new DeviceS20HC(d.getId());
			} catch (Exception e) {
				tcpserverRef.writeSocket(getClientSocket(), "ERROR:Error reading device-" + e.getMessage());
				return;
			}
			Command c = new Command(d, getBracketContents(message));
			c.setDevice(d);
			boolean relayCommand;
			if (message.startsWith("COMMAND.RELAY")) {
				relayCommand = false;
			} else {
				relayCommand = true;
			}
			if (c.execute(relayCommand, relayCommand)) {
				tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
			} else {
				tcpserverRef.writeSocket(getClientSocket(), "ERROR:Command could not be executed.");
			}
		}
	}
	
	private void analyzeRoom(String message) throws IOException {
		// Tested before ROOM.GET below, since "ROOM.GETLIST" also starts with "ROOM.GET". Rooms
		// are joined with ";re" and the last separator is removed, so rooms a and b give
		// "ROOMS:a;reb".
		if (message.startsWith("ROOM.GETLIST") || message.startsWith("ALL.GETEVERYTHING")) {
			//Client requested roomlist
			Miscellaneous.logEvent("Server: Client requested roomlist.",3);
			String response = "ROOMS:";
			String rooms = "";
			try {
				ArrayList<Room> roomList = Room.getAllRooms(true);
				if (roomList.size() > 0){
					for (Room room : roomList) {
						rooms = rooms + room.toNetworkString() + ";re";
					}
					rooms = rooms.substring(0, rooms.length() - ";re".length());
					response = response + rooms;
				}else{
					response = response + "<empty>";
				}
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				response = "ERROR:" + e.getMessage();
			}
			tcpserverRef.writeSocket(getClientSocket(), response);
		}else if(message.startsWith("ROOM.CREATE")){
			Room room = new Room();
			// The name is everything after the prefix, trimmed; a false create result gives a
			// plain ERROR with no detail.
			room.setName(message.replace("ROOM.CREATE:", "").trim());
			if(room.create()){
				tcpserverRef.writeSocket(getClientSocket(),"SUCCESS");
			}else{
				tcpserverRef.writeSocket(getClientSocket(),"ERROR");
			}
		}else if (message.startsWith("ROOM.CHANGE")) {
			try {
				// The old name is the text between the first '(' and the first ')', and the new
				// name is the text after the last colon, so "ROOM.CHANGE(Old):New" renames Old to
				// New. A new name that contains a colon is cut at its last colon.
				String oldRoomName = message.substring(message.indexOf("(")+1, message.indexOf(")"));
				Miscellaneous.logEvent("oldRoomName: " + oldRoomName, 5);
				
				Room room = new Room(oldRoomName);
				room.setName(message.substring(message.lastIndexOf(":")+1).trim());
				if(room.change()){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				}else{
					tcpserverRef.writeSocket(getClientSocket(), "ERROR");
				}
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR");
			}
		}else if(message.startsWith("ROOM.DELETE")){
			Room room = new Room(message.replace("ROOM.DELETE:", "").trim());
			if(room.delete()){
				tcpserverRef.writeSocket(getClientSocket(),"SUCCESS");
			}else{
				// The detail is whatever setLastError last stored on this handler.
				tcpserverRef.writeSocket(getClientSocket(),"ERROR:"+getLastError());
			}
		}else if(message.startsWith("ROOM.GET")){
			try{
				// The reply reuses the ROOMS: prefix of the list reply and carries just this one
				// room.
				Room room = new Room(getBracketContents(message));
				tcpserverRef.writeSocket(getClientSocket(),"ROOMS:"+room.toNetworkString());
			}catch(Exception e){
				Miscellaneous.logEvent("Error sending room data to client: "+e.getMessage(), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR");
			}
		}else{
			Miscellaneous.logEvent("Client sent unknown request: "+message, 1);
			tcpserverRef.writeSocket(getClientSocket(), "ERROR:Unknown request: "+message);
		}
	}

	private void analyzeRule(String message) throws IOException {
		// Only the list request is handled, and any other RULE message gets no reply. Rules are
		// joined with ";re", the same separator used for rooms.
		if (message.startsWith("RULE.GETLIST")){
			Miscellaneous.logEvent("Server: Client requested rule list", 4);
			String response;
			try {
				ArrayList<Rule> ruleList = Rule.getAllRules();
				String rules = "";
				for (Rule rule : ruleList) {
					rules += rule.toNetworkString() + ";re";
				}
				if (rules.length() > 0){
					//Cutting off the last separator
					rules = rules.substring(0, rules.length() - ";re".length());
				}else{
					rules = "<empty>";
				}
				response = "RULES():" + rules;
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				response = "ERROR:" + e.getMessage();
			}
			tcpserverRef.writeSocket(getClientSocket(), response);
		}
	}
	
	private void analyzeUser(String message) throws IOException {
		if(message.startsWith("USER.SETLOCATION")){
			// The bracket is split on ";commSep" and only element 1 is read: "1" means at home,
			// "0" means away, and any other value gets no reply.
			String[] contents = getBracketContents(message).split(";commSep");
			if(contents[1].equals("1")){
				Miscellaneous.logEvent("Server: User " + getUser().getUsername() + " at home.", 3);
				String response;
				try {
					// The location is saved only when it differs from the stored one, and an
					// unchanged location still answers SUCCESS.
					if(!getUser().isAtHome()){
						if(getUser().changeLocation(true)){
							response = "SUCCESS";
						}else{
							response = "ERROR:User's location could not be saved.";
						}
					}else{
						Miscellaneous.logEvent("User's location hasn't changed since the last save.", 4);
						response = "SUCCESS";
					}
				} catch (Exception e) {
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
					response = "ERROR:" + e.getMessage();
				}
				tcpserverRef.writeSocket(getClientSocket(), response);
			}else if(contents[1].equals("0")){
				Miscellaneous.logEvent("Server: User " + getUser().getUsername() + " away from home.", 3);
				String response;
				try{
					if(getUser().isAtHome()){
						if(getUser().changeLocation(false)){
							response = "SUCCESS";
						}else{
							response = "ERROR:User's location could not be saved.";
						}
					}else{
						Miscellaneous.logEvent("User's location hasn't changed since the last save.", 4);
						response = "SUCCESS";
					}
				} catch (Exception e) {
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
					response = "ERROR:" + e.getMessage();
				}
				tcpserverRef.writeSocket(getClientSocket(), response);
			}
		}else if(message.startsWith("USER.GETLIST")){
			Miscellaneous.logEvent("Server: Client requested user list", 4);
			String response;
			try {
				ArrayList<User> userList = User.getAllUsers();
				String users = "";
				for (User user : userList) {
					// Users are joined with ";ue"; inside this loop the local variable hides the
					// user field.
					users += user.toNetworkString() + ";ue";
				}
				if (users.length() > 0){
					//Cutting off the last separator
					users = users.substring(0, users.length() - ";ue".length());
				}else{
					users = "<empty>";
				}
				response = "USERS():" + users;
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				response = "ERROR:" + e.getMessage();
			}
			tcpserverRef.writeSocket(getClientSocket(), response);
		}else{
			Miscellaneous.logEvent("Client sent unknown request: " + message, 1);
			tcpserverRef.writeSocket(getClientSocket(), "ERROR:Unknown request: " + message);
		}
	}
	
	private void analyzeDevice(String message) throws Exception {
		if (message.startsWith("DEVICE.GETLIST")) {
			// An empty bracket leaves room null, and that null is passed as is to getAllDevices.
			// The bracket text is echoed in the reply header, as in "DEVICES(Kitchen):".
			String roomName = getBracketContents(message);
			Room room = null;
			if (roomName.length() > 0) {
				room = new Room(roomName);
			}
			Miscellaneous.logEvent("Server: Client requested devicelist.",4);
			String response;
			// Only SQLException is answered here; other exceptions propagate to analyzeMessage.
			try {
				ArrayList<Device> deviceList = Device.getAllDevices(room);
				String devices = "";
				if (deviceList.size() > 0) {
					for (Device device : deviceList) {
						devices = devices + device.toNetworkString() + ";de";
					}
					//Cutting off the last separator
					devices = devices.substring(0, devices.length() - ";de".length());
				}else{
					devices = "<empty>";
				}
				response = "DEVICES(" + roomName + "):" + devices;
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				response = "ERROR:" + e.getMessage();
			}
			tcpserverRef.writeSocket(getClientSocket(), response);
		}else if(message.startsWith("DEVICE.GET")){
			Miscellaneous.logEvent("Server: Client requested device info.", 4);
			String[] deviceCoordinates = getBracketContents(message).split("\\.");
			Device device = Device.getByLocationCode(deviceCoordinates);
			if(device.getCarrierTypeCapabilities().contains(Device.carrierTypeOrviboS20))
				device = new DeviceS20HC(device.getId());
			String response = "DEVICE("+device.getRoom().getName()+"."+device.getName()+"):" + device.toNetworkString();
			tcpserverRef.writeSocket(getClientSocket(), response);
		}else if(message.startsWith("DEVICE.CREATE")){
			// The device's network string is everything after the first colon.
			String networkString = message.substring(message.indexOf(":")+1, message.length());
			Device d = new Device();
			d.fromNetworkString(networkString);
			// The room parsed with the device is replaced by a Room built from its name alone
			// through the Room(String) constructor.
			d.setRoom(new Room(d.getRoom().getName()));
			if(d.create()){
				tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
			}else{
				tcpserverRef.writeSocket(getClientSocket(),"ERROR:"+getLastError());
			}
		}else if(message.startsWith("DEVICE.CHANGE")){
			try{
				String oldDeviceCoordinates = getBracketContents(message);
				Miscellaneous.logEvent("oldDeviceCoordinates: " + oldDeviceCoordinates, 5);
				// The device is loaded by its old coordinates before its fields are overwritten,
				// and those same coordinates are passed to change.
				Device d = Device.getByLocationCode(oldDeviceCoordinates.split("\\."));
				// Parameters: 0 is the room, 1 the name, 2 the house code, 3 the unit code, 4 the
				// state as an int, and 5 the carrier capabilities joined by ";dc".
				String[] valueSet = Diverse.getParameters(message);
				
				d.setRoom(new Room(valueSet[0]));
				d.setName(valueSet[1]);
				// Capabilities are cleared first, so the list holds only the ones sent; "1;dc3"
				// becomes [1, 3].
				d.getCarrierTypeCapabilities().clear();
				for (String s : valueSet[5].split(";dc")) {
					d.getCarrierTypeCapabilities().add(Integer.parseInt(s));
				}
				d.setHouseCode(valueSet[2]);
				d.setUnitCode(valueSet[3]);
				d.setState(Diverse.intToBool(Integer.parseInt(valueSet[4])));

				if (d.change(oldDeviceCoordinates)) {
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				} else {
					tcpserverRef.writeSocket(getClientSocket(), "ERROR");
				}
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR");
			}
		}else if(message.startsWith("DEVICE.DELETE")){
			try{
				String[] valueSet = message.replace("DEVICE.DELETE:", "").split("\\.");
				Device d = Device.getByLocationCode(valueSet);
				if(d.delete()){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				}else{
					tcpserverRef.writeSocket(getClientSocket(), "ERROR");
				}
			}catch(Exception e){
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR");
			}
		}else if(message.startsWith("DEVICE.UPDATECOMMANDSLIST(")){
			// Collects the reasons for failed deletions, which are appended to the ERROR reply.
			String specificErrorMessage = "";
			try{
				String brackets = getBracketContents(message);
				Device d = Device.getByLocationCode(brackets.split("\\."));
				boolean totalUpdateReturnCode = true;
				String commandsString = message.substring(message.indexOf(":")+1);
				
				// For "<empty>", every stored command is deleted without the setAutoCommit(false)
				// used below, so no rollback follows a failed deletion, and this path never fills
				// specificErrorMessage.
				if(commandsString.equals("<empty>")){
					//Client sent no commands, delete all of them
					for(Command c : d.getCommandList()){
						if(!c.delete()){
							totalUpdateReturnCode = false;
						}
					}
				}else{
					// Synchronizes the stored commands with the sent list. Example: the stored ids
					// are 5 and 7, and the client sends id 5, unequal to the stored one, plus one
					// command with id 0. Command 5 is changed, 7 is deleted and the id-0 command
					// is created, and all of it is committed together only if every step
					// succeeded.
					String[] commandsArray = commandsString.split(";ce");
					
					ArrayList<Command> oldCommandList = d.getCommandList();
					ArrayList<Command> newCommandList = new ArrayList<Command>();
					for(String s : commandsArray){
						Command c = new Command();
						c.setDevice(d);
						c.fromNetworkString(s);
						newCommandList.add(c);
					}
					
					//Deactivating autocommit; this way it's possible to undo all changes if an error occurs
					DatabaseHandler.getInstance().getConnection().setAutoCommit(false);
	
					//Deleting/updating commands in database
					for(Command oldCommand : oldCommandList){
						// An old command is matched by id only. A match that is unequal is written
						// with change, and an old command with no id match is deleted.
						boolean stillExists = false;
						for(Command newCommand : newCommandList){
							if(oldCommand.getId() == newCommand.getId()){
								stillExists = true;
								if(!oldCommand.equals(newCommand)){
									//Command exists in db, but does not match the one in the list coming from client>update
									if(!newCommand.change()){
										totalUpdateReturnCode = false;
									}
								}
							}
						}if(!stillExists){
							//Delete all commands the user didn't send
							if(!oldCommand.delete()){
								totalUpdateReturnCode = false;
								specificErrorMessage += "Command cannot be deleted. Could it be it is referenced by a schedule? ";
							}
						}
					}
					
					//Adding commands
					for(Command newCommand : newCommandList){
						//Commands sent with an id exist already; deleted and changed commands were handled above.
						boolean existed = newCommand.getId() != 0L;
						// A new command also counts as existing if it equals any stored command,
						// so a copy without an id of a stored command is not created a second
						// time.
						for(Command oldCommand : oldCommandList){
							if(newCommand.equals(oldCommand)){
								existed = true;
							}
						}
						//Command didn't exist before, adding it.
						if(!existed){
							if(!newCommand.create()){
								totalUpdateReturnCode = false;
							}
						}
					}
					
					// A single commit or rollback covers all the changes, deletions and creations
					// above, and autocommit is restored either way.
					if(totalUpdateReturnCode){
						DatabaseHandler.getInstance().getConnection().commit();
					} else{
						DatabaseHandler.getInstance().getConnection().rollback();
					}
					DatabaseHandler.getInstance().getConnection().setAutoCommit(true);
				}
				if(totalUpdateReturnCode){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				}else{
					String addition = "";
					if(specificErrorMessage.length()>0){
						addition += ":"+specificErrorMessage;
					}
					
					tcpserverRef.writeSocket(getClientSocket(), "ERROR"+addition);
				}
			}catch(Exception e){
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				// If the exception came while autocommit was off, the partial update is rolled
				// back and autocommit is restored; a failure while doing so is only logged, before
				// the ERROR reply.
				try{
					//Undo an update that an exception interrupted and turn autocommit back on
					if(!DatabaseHandler.getInstance().getConnection().getAutoCommit()){
						DatabaseHandler.getInstance().getConnection().rollback();
						DatabaseHandler.getInstance().getConnection().setAutoCommit(true);
					}
				}catch(SQLException e1){
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e1), 1);
				}
				tcpserverRef.writeSocket(getClientSocket(), "ERROR");
			}
		}else if(message.startsWith("DEVICE.SUGGESTRADIOCODE")){
			try{
				// The reply joins the two suggested parts with ";commSep".
				String[] returnSet = Device.suggestRadioCode();
				String returnString = "SUGGESTEDRADIOCODE:"+returnSet[0]+";commSep"+returnSet[1];
				tcpserverRef.writeSocket(getClientSocket(), returnString);
			}catch(Exception e){
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				tcpserverRef.writeSocket(getClientSocket(), "ERROR:"+e.getMessage());
			}
		}else{
			tcpserverRef.writeSocket(getClientSocket(), "ERROR:Unknown command.");
		}
	}
	
	private void analyzeDeviceGroup(String message) throws Exception {
		// Groups are joined with ";dge". Only SQLException is answered locally, and any other
		// DEVICEGROUP request gets ERROR:Unknown command.
		if (message.startsWith("DEVICEGROUP.GETLIST")) {
			Miscellaneous.logEvent("Server: Client requested deviceGroupList.",4);
			String response;
			try {
				ArrayList<DeviceGroup> deviceGroupList = DeviceGroup.getAllDeviceGroups();
				String deviceGroups = "";
				if (deviceGroupList.size() > 0) {
					for (DeviceGroup dg : deviceGroupList) {
						deviceGroups = deviceGroups + dg.toNetworkString() + ";dge";
					}
					//Cutting off the last separator
					deviceGroups = deviceGroups.substring(0, deviceGroups.length() - ";dge".length());
				}else{
					deviceGroups = "<empty>";
				}
				response = "DEVICEGROUPS():"+ deviceGroups;
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				response = "ERROR:" + e.getMessage();
			}
			tcpserverRef.writeSocket(getClientSocket(), response);
		}else{
			tcpserverRef.writeSocket(getClientSocket(), "ERROR:Unknown command.");
		}
	}

	private void analyzeSchedule(String message) throws IOException {
		if (message.startsWith("SCHEDULE.GETLIST")) {
			Miscellaneous.logEvent("Server: Client requested schedule list.", 4);
			String response;
			try {
				ArrayList<Schedule> scheduleList = Schedule.getAllSchedules();
				// Items are collected in a StringBuilder. The trailing ";se" is cut only when at
				// least one schedule was appended, so "<empty>" stays whole.
				StringBuilder schedules = new StringBuilder();
				if (scheduleList.size() > 0) {
					for (Schedule schedule : scheduleList) {
						schedules.append(schedule.toNetworkString() + ";se");
					}
				} else {
					schedules.append("<empty>");
				}
				//Cutting off the last separator
				if(scheduleList.size() > 0){
					schedules.setLength(schedules.length() - ";se".length());
				}
				response = "SCHEDULES():" + schedules.toString();
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				response = "ERROR:" + e.getMessage();
			}
			tcpserverRef.writeSocket(getClientSocket(), response);
		}else if(message.startsWith("SCHEDULE.CREATE")){
			//Creates the schedule on the server, which arms it; a stored one is armed already
			Schedule s = new Schedule();
			// Parameter 0 is the schedule's network string. existsInDb short-circuits, so a stored
			// schedule answers SUCCESS without create being called.
			String[] scheduleParameters = Diverse.getParameters(message);
			s.fromNetworkString(scheduleParameters[0]);
			if(s.existsInDb() || s.create()){
				tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
			}else{
				tcpserverRef.writeSocket(getClientSocket(), "ERROR:Schedule could not be created.");
			}
		}else if(message.startsWith("SCHEDULE.DELETE")){
			String response;
			Miscellaneous.logEvent("Server: Client requested schedule deletion.", 4);
			try {
				Schedule schedule = new Schedule();
				// The schedule is identified from the bracket text and filled in from the database
				// before delete runs.
				schedule.fromNetworkString(getBracketContents(message));
				schedule.readFromDB();
				if(schedule.delete()){
					tcpserverRef.writeSocket(getClientSocket(), "SUCCESS");
				}else{
					tcpserverRef.writeSocket(getClientSocket(), "ERROR");
				}
			} catch (Exception e) {
				Miscellaneous.logEvent(e.getMessage(), 1);
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				response = "ERROR:" + e.getMessage();
				tcpserverRef.writeSocket(getClientSocket(), "ERROR:" + response);
			}

		}else{
			Miscellaneous.logEvent("Client sent unknown request: " + message, 2);
			tcpserverRef.writeSocket(getClientSocket(), "ERROR:Unknown request: " + message);
		}
	}

	private void analyzeEnvironment(String message) throws IOException {
		if(message.startsWith("ENVIRONMENT.GETVALUES")){
			// The bracket holds the room name and the sensor type separated by a comma, as in
			// "ENVIRONMENT.GETVALUES(Kitchen,Brightness)". A bracket without a comma throws
			// ArrayIndexOutOfBoundsException, which analyzeMessage answers.
			String[] bracketContents = getBracketContents(message).split(",");
			Miscellaneous.logEvent("Server: Client requested environment value list.", 4);
			String response;
			// All three known sensor types get the same reply, and any other type name gets
			// ERROR:UnknownSensorType.
			switch(bracketContents[1]){
				case "MotionDetector":
				case "Brightness":
				case "TemperatureHumidity":
					//The room's network string carries temperature, humidity, brightness and last motion
					response = "ROOMS:" + new Room(bracketContents[0]).toNetworkString();
					break;
				default:
					response = "ERROR:UnknownSensorType";
			}
			tcpserverRef.writeSocket(getClientSocket(), response);
		}else{
			Miscellaneous.logEvent("Client sent unknown request: " + message, 2);
			tcpserverRef.writeSocket(getClientSocket(), "ERROR:Unknown request: " + message);
		}
	}

	public Socket getClientSocket() {
		return clientSocket;
	}

	public void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}

	/**
	 * Returns the text before the first dot, for example "ROOM" for "ROOM.CREATE:x"; a message
	 * without a dot makes substring throw.
	 */
	@SuppressWarnings("unused")
	private static String getTopCommand(String message) {
		return message.substring(0, message.indexOf("."));
	}

	/**
	 * Returns the text from the first dot, inclusive, up to the first '(' or, if there is none,
	 * the first ':', so "ROOM.GET(x)" gives ".GET".
	 */
	@SuppressWarnings("unused")
	private static String getSubCommand(String message) {
		int pos1 = message.indexOf(".");
		int pos2;
		if (message.contains("(")) {
			pos2 = message.indexOf("(");
		} else {
			pos2 = message.indexOf(":");
		}
		return message.substring(pos1, pos2);
	}

	/**
	 * Returns the text between the first '(' and the first ')', for example "SWITCH" for
	 * "COMMAND.RUN(SWITCH):..." and "" for "DEVICE.GETLIST()". With no ')', or with ')' before
	 * '(', substring throws StringIndexOutOfBoundsException, and the caller's catch or
	 * analyzeMessage answers it.
	 */
	private String getBracketContents(String message) {
		int pos1 = message.indexOf("(") + 1;
		int pos2 = message.indexOf(")");
		return message.substring(pos1, pos2);
	}
	
	/**
	 * Sets the most recent error.
	 * @param error String with the most recent error that occurred.
	 */
	public void setLastError(String error){
		lastError = error;
	}
	
	/**
	 * Gets the last occurred error - can be used in case a recently called method returned false.
	 * @return String with the most recent error that occurred.
	 */
	public String getLastError(){
		return lastError;
	}
	
}
