/*
 * Talks to a home-control server over one plain or TLS socket, using a line-based text protocol
 * where each request line gets one reply line. A session must go through connectToServer, then
 * checkServerVersion (which checks the certificate first when TLS is on in Settings), then
 * authenticateToServer; the request methods assume those steps succeeded. Each request goes out
 * through writeSocket and comes back through readSocket. analyzeMessage turns the reply into a
 * String array, a String or a Boolean, which callers feed to fromNetworkString on domain objects.
 * serverSocket and serverReader are shared by all calls; most failures are stored in
 * lastErrorMessage rather than thrown, and observers are notified on successful login and on
 * disconnect.
 */
package com.evlevia.homecontrol.client;

import com.evlevia.homecontrol.common.CommandTemplate;
import com.evlevia.homecontrol.common.Diverse;
import com.evlevia.homecontrol.common.MessageQueue;
import com.evlevia.homecontrol.common.ScheduleTemplate;
import com.evlevia.homecontrol.common.ServerReportsErrorException;
import com.evlevia.homecontrol.server.Command;
import com.evlevia.homecontrol.server.Device;
import com.evlevia.homecontrol.server.DeviceGroup;
import com.evlevia.homecontrol.server.Miscellaneous;
import com.evlevia.homecontrol.server.Room;
import com.evlevia.homecontrol.server.Rule;
import com.evlevia.homecontrol.server.Schedule;
import com.evlevia.homecontrol.server.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.security.cert.X509Certificate;

public class TcpClient extends Observable{
	final String encodingUsedForSocket = "UTF-8"; // For message transfer between client and server.
	protected String[] serverAddresses;	
	protected int serverPort;
	private boolean useSsl;
	/**
	 * The server's welcome line must carry exactly this number; checkServerVersion rejects both a
	 * higher and a lower server version.
	 */
	public static final int clientProtocolVersion = 7;
	/**
	 * Null means "no connection"; connectToServer only builds a socket while this is null, and
	 * failed connects, refused logins and disconnectFromServer set it back to null.
	 */
	protected Socket serverSocket = null;
	protected BufferedReader serverReader = null; // one per connection, so no line read ahead is lost
	/**
	 * Holds the text of the most recent failure only; a later success does not clear it, so read
	 * it right after a call returns false or null.
	 */
	protected String lastErrorMessage = "";
	/**
	 * Process-wide shared client; every constructor call overwrites it with the new object.
	 */
	protected static TcpClient instance = null;
	protected Receiver receiver = null;
	/**
	 * Becomes true only after the server answers "AUTH SUCCESSFULL" and false again in
	 * disconnectFromServer.
	 */
	boolean authenticated = false;

	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Filled by Receiver, which stamps each received line with the time it was read.
	 */
	protected MessageQueue messageQueue = new MessageQueue();

    /**
     * Registers the new object as the shared instance, replacing any earlier one; the address
     * array is stored as given.
     */
    public TcpClient(final String serverNames[], final int serverPort, final boolean useSsl){
    	super();
    	instance = this;
		this.serverAddresses = serverNames;
		this.serverPort = serverPort;
		this.useSsl = useSsl;
    }
    
    /**
     * Leaves the addresses null, the port 0 and TLS off, but still becomes the shared instance.
     */
    public TcpClient(){
    	super();
    	instance = this;
    }
    
    /**
     * Returns the last constructed or set client, creating an unconfigured one only when none
     * exists yet.
     */
    public static TcpClient getInstance(){
		if(instance == null){
    		instance = new TcpClient();
    	}
    	return instance;
    }
    
    /**
     * Passing null makes the next getInstance call build a fresh unconfigured client.
     */
    public static void setInstance(TcpClient newInstance){
    	instance = newInstance;
    }
    
    /**
     * Reads lines from the client until the stream ends or a read fails and queues each one. It
     * reads through the same serverReader as readSocket, so a line it takes is never seen by a
     * request method waiting for its reply, and the reverse.
     */
    public static class Receiver implements Runnable{

    	TcpClient tcpClientRef;
		public Receiver(TcpClient ref){
					tcpClientRef = ref;

		}

		@Override
		public void run(){
			while(true){
				String receivedString = "";
			    try {
					receivedString = tcpClientRef.readSocket();
					// A null line means the server closed its side of the stream, so the loop ends
					// without queuing anything.
					if(receivedString == null){
						return;
					}
					MessageQueue.NetworkMessage message = new MessageQueue.NetworkMessage();
					message.setTime(Calendar.getInstance());
					message.setMessage(receivedString);
					tcpClientRef.messageQueue.addMessageReceived(message);
				} catch (IOException e) {
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
					return;
				}
			}
		}
    }
    
    /**
     * Turns an internal error key into the text stored in lastErrorMessage. Several keys map to
     * themselves and a few to readable sentences; an unknown key yields "Don't have error message
     * for: " plus the key. Callers often append ": " and the exception text.
     */
    protected String getErrorMessage(final String error){
    	if(error.equals("connectionFailedPortClosed")){
    		return "connectionFailedPortClosed";
    	}else if(error.equals("connectionFailedUnknownHost")){
    		return "connectionFailedUnknownHost";
    	}else if(error.equals("connectionTimedOut")){
    		return "connectionTimedOut";
    	}else if(error.equals("connectionFailed")){
    		return "connectionFailed";
    	}else if(error.equals("connectionFailedNetworkUnreachable")){
    		return "Network is unreachable";
    	}else if(error.equals("unknownProbemDuringConnection")){
    		return "unknownProbemDuringConnection";
    	}else if(error.equals("serverProtocolVersionNewer")){
    		return "serverProtocolVersionNewer";
    	}else if(error.equals("serverProtocolVersionOlder")){
    		return "serverProtocolVersionOlder";
    	}else if(error.equals("serverSuppliedInvalidVersionNumber")){
    		return "serverSuppliedInvalidVersionNumber";
    	}else if(error.equals("serverRejectedCredentials")){
    		return "serverRejectedCredentials";
    	}else if(error.equals("tooManyUsers")){
    		return "tooManyUsers";
    	} else if(error.equals("timeoutWhileConnecting")){
    		return ("Timeout in the connection process. May also mean that authentication took too long.");
    	}else if(error.equals("sslHandShakeException")){
    		return "SSL problem. Either your server certificate is invalid or not trusted or you setup the right server port.";
    	}else if(error.equals("serverCertificateHostnameVerificationFailed")) {
    		return "Server certificate verification failed. Wrong hostname in certificate.";
    	}else if(error.equals("serverCertificateSigningVerificationFailed")){
    		return "Server certificate verification failed. Certificate not signed by trusted CA.";
    	} else{
    		return "Don't have error message for: " + error;
    	}
    }

	/**
	 * Starts the SSL handshake process between client and server.
	 * @return true if the handshake was started successfully
	 */
	public boolean startSslHandshake(){
		try{
			if(!(serverSocket instanceof SSLSocket)){
				return false;
			}
			else{
				Miscellaneous.logEvent("Initiating SSL handshake with server.", 1);
				//Attempt to force start handshake
				((SSLSocket)serverSocket).startHandshake();
				return true;
			}
		}catch(SSLHandshakeException e){
			setLastErrorMessage(getErrorMessage("sslHandShakeException") + ": " + e.getMessage());
		    e.printStackTrace();
		    return false;
		}catch(IOException e){
			setLastErrorMessage(getErrorMessage("sslHandShakeException") + ": " + e.getMessage());
		    e.printStackTrace();
		    return false;
		}
	}
    
    /**
     * Returns true at once if a socket already exists, without comparing it with the requested
     * target, so asking for a second server while connected to the first still reports success.
     * The timeout is in milliseconds and only bounds the connect itself.
     */
    public boolean connectToServer(final InetSocketAddress server, final int timeout){ //timeout in Millisekunden
    	if(serverSocket == null){
	    	Miscellaneous.logEvent("Trying server " + server.getHostName() + ":" + String.valueOf(server.getPort()) + " with timeout " +  String.valueOf(timeout) + "...", 2);
	        try {
				if(this.useSsl){
					Miscellaneous.logEvent("Connecting with SSL", 3);
					// The default factory uses the JVM's default trust store, so certificate
					// acceptance depends on the runtime's configuration.
					SSLSocketFactory sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
					serverSocket = sslSocketFactory.createSocket();
					SSLSocket sslSocket = (SSLSocket)serverSocket;
					// Custom setup of ciphers
					String [] desiredProtocolsToSet = {"TLSv1.2"};
					String [] desiredCipherSuitesToSet = {"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA"};
					String [] supportedProtocols = sslSocket.getSupportedProtocols();
					ArrayList<String> actualProtocolsToSet = new ArrayList<String>();
					for(String dp: desiredProtocolsToSet){
						for(String sp: supportedProtocols){
							// equalsIgnoreCase lets a supported name in different case still
							// match, while the desired spelling is what gets set.
							if(dp.equalsIgnoreCase(sp)){
								actualProtocolsToSet.add(dp);
							}
						}
					}
					String [] supportedCipherSuites = sslSocket.getSupportedCipherSuites();
					ArrayList<String> actualCipherSuitesToSet = new ArrayList<String>();
					for(String dcs: desiredCipherSuitesToSet){
						for(String scs: supportedCipherSuites){
							if(dcs.equalsIgnoreCase(scs)){
								actualCipherSuitesToSet.add(dcs);
							}
						}
					}
					sslSocket.setEnabledProtocols(actualProtocolsToSet.toArray(new String[actualProtocolsToSet.size()]));
					sslSocket.setEnabledCipherSuites(actualCipherSuitesToSet.toArray(new String[actualCipherSuitesToSet.size()]));
					Miscellaneous.logEvent("SUPPORTED PROTOCOLS:", 5);
					for(String s: actualProtocolsToSet){
						Miscellaneous.logEvent(s, 5);
					}
					Miscellaneous.logEvent("SUPPORTED CIPHER SUITES:", 5);
					for(String s: actualCipherSuitesToSet){
						Miscellaneous.logEvent(s, 5);
					}
				}
				else{
					Miscellaneous.logEvent("Connecting without SSL", 3);
					serverSocket = new Socket();
				}
				// The read timeout is set before connecting so it applies to every later readLine,
				// including the welcome line and the Receiver; zero or below leaves reads blocking
				// indefinitely.
				if(Settings.readTimeout > 0){
					serverSocket.setSoTimeout(Settings.readTimeout);
				}
				serverSocket.connect(server, timeout);
				// The reader is created once per connection and reused by every readSocket call,
				// so lines buffered ahead by it are not lost between calls.
				serverReader = new BufferedReader(new InputStreamReader(serverSocket.getInputStream(), encodingUsedForSocket));
				if(serverSocket.isConnected()){
					Miscellaneous.logEvent("Connected to server.", 1);
	    			return true;
			    }else{
		    		return false;
				}
	        }catch (UnknownHostException e) {
	        	setLastErrorMessage(getErrorMessage("connectionFailedUnknownHost") + ": " + server.getHostName());
	            e.printStackTrace();
		    }catch (ConnectException e){
		        String addition = "(" + server.getHostName() + ":" + String.valueOf(server.getPort()) + ")";
		        // The exception text containing "ENETUNREACH" separates an unreachable network
		        // from a refused connection, which is reported as a closed port with host and port
		        // appended.
		        if(e.getMessage().contains("ENETUNREACH")){
		        	setLastErrorMessage(getErrorMessage("connectionFailedNetworkUnreachable"));
		        }else{
		        	setLastErrorMessage(getErrorMessage("connectionFailedPortClosed") + addition);
		        }
		        e.printStackTrace();
		    }catch (SocketTimeoutException e){
		        setLastErrorMessage(getErrorMessage("timeoutWhileConnecting") + ": " + e.getMessage());
		    }catch (IOException e) {
		    	setLastErrorMessage(getErrorMessage("connectionFailed") + ": " + e.getMessage());
		        e.printStackTrace();
		    }catch (Exception e){
		    	setLastErrorMessage(getErrorMessage("unknownProbemDuringConnection") + ": " + e.getMessage());
		        e.printStackTrace();
		    }
	        // Any failure resets the socket to null so the next call starts a fresh attempt
	        // instead of reporting "Already connected".
	        serverSocket = null;
    	}else{
    		Miscellaneous.logEvent("Already connected.", 3);
    		return true;
    	}
    	return false;
    }

	/**
	 * Reads Settings.serverUseSsl, not this object's useSsl flag, and returns false when that
	 * setting is off. getSession starts the TLS handshake if it has not happened yet, and
	 * getPeerCertificates throws SSLPeerUnverifiedException when the server's chain was not
	 * accepted.
	 */
	public boolean verifyCertificate(String serverAddressAsInSettings){
		if(Settings.serverUseSsl){
			try {
				SSLSocket sslSocket = (SSLSocket)serverSocket;
				Miscellaneous.logEvent("SSL handshake will now be initiated...", 4);
				Miscellaneous.logEvent("SSL connection details: Protocol: " +  sslSocket.getSession().getProtocol() + ", cipher suite: " + sslSocket.getSession().getCipherSuite(), 4);
				if(Settings.serverCheckSslHostname){
					// The first certificate in the peer chain is the server's own.
					X509Certificate cert = (X509Certificate) sslSocket.getSession().getPeerCertificates()[0];
					String identifier = cert.getSubjectDN().getName();
					int pos1 = identifier.indexOf("CN=");
					int pos2 = identifier.indexOf(",", pos1);
					// CN may be the last component of the subject
					if(pos2 < 0){
						pos2 = identifier.length();
					}
					// For a subject "O=x, CN=abc" the search finds "CN=" at 5 and no later comma,
					// so pos2 becomes the length and the name is "abc"; for "CN=abc, O=x" it stops
					// at the comma and also gives "abc".
					String hostname = identifier.substring(pos1 + 3,pos2);

					// Exact, case-sensitive comparison with the address as written in the
					// settings; a name differing only in case fails.
					if(!hostname.equals(serverAddressAsInSettings)){
						Miscellaneous.logEvent("Certificate hostname not equal to connection target: " + serverAddressAsInSettings , 1);
						setLastErrorMessage(getErrorMessage("serverCertificateHostnameVerificationFailed"));
						return false;
					}
					else{
						Miscellaneous.logEvent("Certificate hostname equals connection target: " + serverAddressAsInSettings, 4);
						return true;
					}
				}else{
					Miscellaneous.logEvent("Not verifying hostname as configured in settings.", 4);
				}
				// With the hostname check off, a session whose peer certificates were accepted is
				// enough to pass.
				return true;
			} catch (SSLPeerUnverifiedException e) {
				setLastErrorMessage(getErrorMessage("serverCertificateSigningVerificationFailed"));
				return false;
			}
		}
		return false;
	}

    /**
     * Reads the welcome line and takes the text between the first "[" and the first "]" as the
     * server version. For example, a welcome containing "[7]" matches clientProtocolVersion and
     * returns true, while "[8]" stores "serverProtocolVersionNewer", sends QUIT and returns false.
     */
    public boolean checkServerVersion(String serverAddressAsInSettings){
    	if(serverSocket != null){
    		try {
				if(Settings.serverUseSsl){
					// The certificate is checked before reading the welcome line, so a rejected
					// certificate stops the session before any protocol data is used.
					if(!verifyCertificate(serverAddressAsInSettings)){
						Miscellaneous.logEvent("Client: Service certificate verification failed.", 2);
						return false;
					}
				}

    			String welcomeMessage = readSocket();
    			
    			Miscellaneous.logEvent("Client: welcome message: " + welcomeMessage, 5);
   			
    			try{
    				String protocolVersion = welcomeMessage.substring(welcomeMessage.indexOf("[")+1, welcomeMessage.indexOf("]"));
        			int serverProtocolVersion = Integer.parseInt(protocolVersion);
	    			if(serverProtocolVersion > clientProtocolVersion){
	    				setLastErrorMessage(getErrorMessage("serverProtocolVersionNewer"));
	    				writeSocket("QUIT");
	    				return false;
	    			}else if(serverProtocolVersion < clientProtocolVersion){
	    				setLastErrorMessage(getErrorMessage("serverProtocolVersionOlder"));
	    				writeSocket("QUIT");
	    				return false;
	    			}else{
	    				return true;
	    			}
    			}catch(NumberFormatException | IndexOutOfBoundsException | NullPointerException e){
    				setLastErrorMessage(getErrorMessage("serverSuppliedInvalidVersionNumber"));
    				writeSocket("QUIT");
    				return false;
    			}
    		}catch(SSLHandshakeException e){
    			setLastErrorMessage(getErrorMessage("sslHandShakeException") + ": " + e.getMessage());
    		    e.printStackTrace();
    		    return false;
    		}catch(IOException e){
    		    setLastErrorMessage(getErrorMessage("connectionFailed") + ": " + e.getMessage());
    		    e.printStackTrace();
    		    return false;
    		}
    	}else{
	    	Miscellaneous.logEvent("Can't check server version before network connection has been established.", 5);
    		return false;
    	}
    }
    
    /**
     * Sends the credentials in one line and expects one of three exact replies. Any refusal or
     * unknown reply closes the socket and nulls it, so the caller must connect again; an
     * IOException leaves the socket as it is and only stores the error.
     */
    public boolean authenticateToServer(final String username, final String password){
    	if(serverSocket != null){
    		try {
    			// Authenticate.
	    		writeSocket("AUTH-USER:" + username + ":" + password);
    			String response = readSocket();
    			if(response.equals("AUTH SUCCESSFULL")){
    				Miscellaneous.logEvent("Authenticated by server " + getServerSocket().getRemoteSocketAddress() + ".", 2);
    				authenticated = true;
    				// Observable only notifies observers after setChanged, so this order is needed
    				// for listeners to learn of the login.
    				setChanged();
    				notifyObservers();
    				return true;
    			}
    			else if(response.equals("AUTH FAILED")){
    				serverSocket.close();
    				serverSocket = null;
    				Miscellaneous.logEvent("Server refused credentials. Disconnected.", 2);
    				setLastErrorMessage(getErrorMessage("serverRejectedCredentials"));
    				return false;
    			}else if(response.equals("MAXIMUM USERS REACHED")){
    				serverSocket.close();
    				serverSocket = null;
    				Miscellaneous.logEvent("Server refused connection: Too many users.", 2);
    				setLastErrorMessage(getErrorMessage("tooManyUsers"));
    				return false;
    			}else{
    				serverSocket.close();
    				serverSocket = null;
    				Miscellaneous.logEvent("Unknown problem. Disconnected.", 2);
    				setLastErrorMessage(getErrorMessage("unknownProbemDuringConnection"));
    				return false;
    			}
		    }catch (IOException e) {
		    	setLastErrorMessage(getErrorMessage("connectionFailed") + ": " + e.getMessage());
		        return false;
		    }
    	}else{
	    	Miscellaneous.logEvent("Can't authenticate to server before network connection has been established.", 2);
    		return false;
    	}
    }
    
    /**
     * Shutting down input and output is done only for plain sockets because SSLSocket throws
     * UnsupportedOperationException for these calls. Observers are notified only if close
     * succeeds, but the login flag and the socket are reset even when it fails.
     */
    public void disconnectFromServer(){
    	if(serverSocket != null){
    		try {
    			Miscellaneous.logEvent("Disconnecting from server...", 4);
				if(!useSsl){
					serverSocket.shutdownInput();
					serverSocket.shutdownOutput();
				}
    			serverSocket.close();	
    			Miscellaneous.logEvent("Disconnected from server.", 2);
    			setChanged();
    			notifyObservers();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		authenticated = false;
    		serverSocket = null;
    	}
    }

    //Parses a server response into a string array, a string or a boolean; returns null for missing or unknown responses
    private Object analyzeMessage(String message) throws ServerReportsErrorException {
    	try{
    		// Calling length() is used as the null test; a null line (closed stream) returns null
    		// before any prefix check.
    		message.length();
    	}catch(NullPointerException e){
    		return null;
    	}
    	Miscellaneous.logEvent("Server's response: " + message, 4);
    	if(message.startsWith("ROOMS:")){
    		return Diverse.getParameters(message);
    	}
    	else if(message.startsWith("DEVICEGROUPS")){
    		String deviceGroupsString = message.substring(message.indexOf(":")+1, message.length());
    		String[] deviceGroupsArray = new String[0];
    		if(!deviceGroupsString.contains("<empty>")){
	    		if(deviceGroupsString.contains(";dge")){
		    		deviceGroupsArray = deviceGroupsString.split(";dge");
		    		Miscellaneous.logEvent("DeviceGroups:", 4);
		    		for(String deviceGroupString: deviceGroupsArray){
		    			Miscellaneous.logEvent("DeviceGroup: " + deviceGroupString, 4);
		    		}
		    		return deviceGroupsArray;
		    	}
	    		else{
	    			return (new String[] {deviceGroupsString});
	    		}
    		}else{
	    		Miscellaneous.logEvent("There are no DeviceGroups.", 3);
    			return deviceGroupsArray;
    		}
    	}
    	else if(message.startsWith("DEVICES")){
    		// The room name in brackets is only used for logging; a DEVICES reply without brackets
    		// makes substring throw StringIndexOutOfBoundsException out of this method.
    		String roomName = message.substring(message.indexOf("(")+1, message.indexOf(")"));
    		String devicesString = message.substring(message.indexOf(":")+1, message.length());
    		String[]devicesArray = new String[0];
    		if(!devicesString.contains("<empty>")){
	    		if(devicesString.contains(";de")){
		    		devicesArray = devicesString.split(";de");
		    		Miscellaneous.logEvent("Devices in room " + roomName + ":", 4);
		    		for(String device: devicesArray){
		    			Miscellaneous.logEvent("Device: " + device, 4);
		    		}
		    		return devicesArray;
		    	}
	    		else{
	    			return (new String[] {devicesString});
	    		}
    		}else{
	    		Miscellaneous.logEvent("Room " + roomName + " doesn't contain devices.", 3);
    			return devicesArray;
    		}
    	}
    	else if(message.startsWith("DEVICE")){
    		// A single device reply is returned as the raw text after the first colon, not split.
    		String devicesString = message.substring(message.indexOf(":")+1, message.length());
    		return devicesString;
    	}
    	else if(message.startsWith("COMMANDS")){
    		// The device code is taken from the first bracket pair and only used in log lines.
    		String deviceCode = getBracketContents(message);
    		String commandsString = message.substring(message.indexOf(":")+1, message.length());
    		String[] commandsArray = new String[0];
    		if(!commandsString.contains("<empty>")){
	    		if(commandsString.contains(";ce")){
		    		commandsArray = commandsString.split(";ce");
		    		Miscellaneous.logEvent("Commands for device " + deviceCode + ":", 4);
		    		for(String commandString: commandsArray){
		    			Miscellaneous.logEvent("Command: " + commandString, 4);
		    		}
		    		return commandsArray;
		    	}
	    		else{
	    			return (new String[] {commandsString});
	    		}
    		}else{
	    		Miscellaneous.logEvent("Device " + deviceCode + " doesn't have commands.", 3);
    			return commandsArray;
    		}
    	}
    	else if(message.startsWith("RULES")){
    		String rulesString = message.substring(message.indexOf(":")+1, message.length());
    		String[] rulesArray = new String[0];
    		if(!rulesString.contains("<empty>")){
	    		if(rulesString.contains(";re")){
	    			rulesArray = rulesString.split(";re");
		    		Miscellaneous.logEvent("Rules:", 4);
		    		for(String ruleString: rulesArray){
		    			Miscellaneous.logEvent("Rule: " + ruleString, 4);
		    		}
		    		return rulesArray;
		    	}
	    		else{
	    			return (new String[] {rulesString});
	    		}
    		}else{
	    		Miscellaneous.logEvent("There are no rules.", 3);
    			return rulesArray;
    		}
    	}
    	else if(message.startsWith("USERS")){
    		String usersString = message.substring(message.indexOf(":")+1, message.length());
    		String[] usersArray = new String[0];
    		if(!usersString.contains("<empty>")){
	    		if(usersString.contains(";ue")){
	    			usersArray = usersString.split(";ue");
		    		Miscellaneous.logEvent("Users:", 4);
		    		for(String userString: usersArray){
		    			Miscellaneous.logEvent("Users: " + userString, 4);
		    		}
		    		return usersArray;
		    	}
	    		else{
	    			return (new String[] {usersString});
	    		}
    		}else{
	    		Miscellaneous.logEvent("There are no users.", 3);
    			return usersArray;
    		}
    	}
    	else if(message.startsWith("SCHEDULES(")){
    		String schedulesString = message.substring(message.indexOf(":")+1, message.length());
    		String[] schedulesArray = new String[0];
    		if(!schedulesString.contains("<empty>")){
	    		if(schedulesString.contains(";se")){
	    			schedulesArray = schedulesString.split(";se");
		    		return schedulesArray;
		    	}
	    		else{
	    			return (new String[] {schedulesString});
	    		}
    		}else{
	    		Miscellaneous.logEvent("Server doesn't have schedules.", 3);
    			return schedulesArray;
    		}
    	}
    	else if(message.contains("SUCCESS")){
    		return true;
    	}
		else if(message.contains("ERROR")){
    		// "ERROR:no room" throws with the message "no room"; a bare "ERROR" without a colon
    		// returns false instead.
    		if(message.contains(":")){
        		throw new ServerReportsErrorException(message.substring(message.indexOf(":")+1, message.length()));
    		}
    		else return false;
    	}else if(message.startsWith("SUGGESTEDRADIOCODE:")){
    		return message.substring(message.indexOf(":") + 1).split(Diverse.networkSeparatorCommunication);
    	}
    	Miscellaneous.logEvent("Invalid server response.", 1);
    	return null;
    }
    
    /**
     * Returns the text between the first "(" and the first ")"; with no brackets, substring(0, -1)
     * throws StringIndexOutOfBoundsException.
     */
    private String getBracketContents(String message){
    	int pos1 = message.indexOf("(")+1;
    	int pos2 = message.indexOf(")");
    	return message.substring(pos1, pos2);
    }
    
    /**
     * Blocks until a full line arrives and returns null when the server has closed the stream. It
     * needs serverReader from a successful connectToServer, and with a read timeout set it throws
     * SocketTimeoutException when nothing arrives in time.
     */
    public String readSocket() throws IOException{
    	Miscellaneous.logEvent("Client: waiting for message", 4);
        String message = serverReader.readLine();
        Miscellaneous.logEvent("Client: message received: " + message, 4);
        return message;
    }
    
    public void writeSocket(final String message) throws IOException{
    	// Keep credentials out of the log
    	String loggedMessage = (message != null && message.startsWith("AUTH-USER:")) ? "AUTH-USER:<hidden>" : message;
    	Miscellaneous.logEvent("Sending message to server: " + loggedMessage, 4);
    	// When there is no socket the message is dropped with only a log entry and no exception,
    	// so a caller that then calls readSocket relies on the reader alone.
    	if(checkConnection(false)){
            // A new writer wraps the socket stream on each call and is flushed rather than closed,
            // because closing it would close the socket's output stream too; println ends the line
            // with the platform line separator.
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(serverSocket.getOutputStream(), encodingUsedForSocket));
            printWriter.println(message);
            printWriter.flush();
    	}else{
    		Miscellaneous.logEvent("Can't send anything. Not connected.", 3);
    	}
    }

    public Socket getServerSocket(){
    	return serverSocket;
    }

	/**
	 * Expects a "ROOMS:" reply; a reply that analyzeMessage does not turn into a String array
	 * makes the cast or loop throw an unchecked exception, while an IOException returns null.
	 */
	public ArrayList<Room> getEverything() throws ServerReportsErrorException {
		try {
			ArrayList<Room> returnList = new ArrayList<Room>();
			writeSocket("ALL.GETEVERYTHING");
	    	Object serverResponse = analyzeMessage(readSocket());
		    String[] roomsString = (String[])serverResponse;
		    for(String roomString : roomsString){
		    	Room room = new Room();
		    	room.fromNetworkString(roomString);
				returnList.add(room);
			}
		    return returnList;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		return null;
	    	}
	}

    /**
     * Same parsing as getEverything but with the room list request; on IOException the stack trace
     * is logged and null returned.
     */
    public ArrayList<Room> getRoomList() throws ServerReportsErrorException {
    	try {
    		ArrayList<Room> returnList = new ArrayList<Room>();
    		writeSocket("ROOM.GETLIST");
	    	Object serverResponse = analyzeMessage(readSocket());
		    String[] roomsString = (String[])serverResponse;
		    for(String roomString : roomsString){
		    	Room room = new Room();
		    	room.fromNetworkString(roomString);
				returnList.add(room);
			}
		    return returnList;
    	} catch (IOException e) {
    		Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 4);
    		return null;
    	}
    }
    
    /**
     * Sends empty brackets when no room is given. Each device's room is set before parsing, and
     * its commands are then fetched with a nested COMMAND.GETLIST round trip, since getCommandList
     * builds its request from the device's room and name. An IOException ends the loop and returns
     * the devices gathered so far.
     */
    public ArrayList<Device> getDeviceList(Room roomToQuery) throws ServerReportsErrorException{
    	ArrayList<Device> returnList = new  ArrayList<Device>();
		try {
	    	if(roomToQuery != null){
	    		writeSocket("DEVICE.GETLIST(" + roomToQuery.getName() +")");
	    	}else{
	    		writeSocket("DEVICE.GETLIST()");
	    	}

	    	String[] devicesArray = null;

			String serverResponse = readSocket();
	    	// Only a reply starting with "DEVICES(" is parsed; anything else is logged and yields
	    	// an empty list.
	    	if(serverResponse.startsWith("DEVICES(")){
			    devicesArray = (String[])analyzeMessage(serverResponse);
			    if(devicesArray != null && devicesArray.length > 0){
				    for(String deviceString : devicesArray){
				    	Device d = new Device();
				    	if(roomToQuery != null){
					    	d.setRoom(roomToQuery);
				    	}
						d.fromNetworkString(deviceString);
						//Commands
					    d.setCommandList(getCommandList(d));
						returnList.add(d);
					}
			    }else{
				    Miscellaneous.logEvent("Room (" + (roomToQuery != null ? roomToQuery.getName() : "") + ") has no devices.", 3);
			    }
	    	}else{
	    		Miscellaneous.logEvent("Invalid response: " + serverResponse, 1);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnList;
    }
    
    /**
     * Returns an empty list for an empty server answer, a wrong reply prefix or an IOException, so
     * callers cannot tell these apart from the list alone.
     */
    public ArrayList<DeviceGroup> getDeviceGroupList() throws ServerReportsErrorException {
    	ArrayList<DeviceGroup> returnList = new  ArrayList<DeviceGroup>();
		try {
			writeSocket("DEVICEGROUP.GETLIST()");
	    	String[] deviceGroupsArray = null;

			String serverResponse = readSocket();
	    	if(serverResponse.startsWith("DEVICEGROUPS(")){
			    deviceGroupsArray = (String[])analyzeMessage(serverResponse);
			    if(deviceGroupsArray != null && deviceGroupsArray.length > 0){
				    for(String deviceGroupString : deviceGroupsArray){
				    	DeviceGroup dg = new DeviceGroup();
						dg.fromNetworkString(deviceGroupString);
						returnList.add(dg);
					}
			    }else{
				    Miscellaneous.logEvent("Don't have device group.", 3);
			    }
	    	}else{
	    		Miscellaneous.logEvent("Invalid response: " + serverResponse, 1);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnList;
    }
    
    /**
     * Sends the first two entries of the array joined by a dot and parses the raw reply text; both
     * exceptions are caught and give null, and a non-string reply makes the cast throw.
     */
    public Device getDevice(String[] deviceCode){
    	try {
			writeSocket("DEVICE.GET(" + deviceCode[0] + "." + deviceCode[1] + ")");
			String deviceParameterArray = (String) analyzeMessage(readSocket());
	    	Device d = new Device();
			d.fromNetworkString(deviceParameterArray);
			return d;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ServerReportsErrorException e) {
			e.printStackTrace();
			return null;
		}
    }

    /**
     * Each command is linked to the device before serialising, and the parts are joined with the
     * external separator; with commands "a", "b" and "c" the tail is "a" + sep + "b" + sep + "c",
     * the trailing separator being cut off. No commands sends "<empty>", the marker analyzeMessage
     * also treats as an empty list. Only an exact "SUCCESS" returns true; any other reply,
     * including an ERROR line, becomes the exception message in full.
     */
    public boolean updateCommandsList(Device d) throws IOException, ServerReportsErrorException {
    	String commandsString = "";
		for(Command c: d.getCommandList()){
			c.setDevice(d);
			commandsString += c.toNetworkString() + CommandTemplate.networkSeparatorExternal;
		}
		if(commandsString.length() > 0){
			commandsString = commandsString.substring(0, commandsString.length() - CommandTemplate.networkSeparatorExternal.length()); //Cut off trailing separator
		}else{
			commandsString = "<empty>";
		}
    	writeSocket("DEVICE.UPDATECOMMANDSLIST(" + d.getRoom().getName() + "." + d.getName() + "):" + commandsString);
		String serverResponse = readSocket();
        if(serverResponse.equals("SUCCESS")){
        	return true;
        }else{
        	throw new ServerReportsErrorException(serverResponse);	    		
		}
    }
    
    public ArrayList<Command> getCommandList(Device deviceToQuery) throws ServerReportsErrorException{
    	ArrayList<Command> returnList = new  ArrayList<Command>();
		try {
			writeSocket("COMMAND.GETLIST(" + deviceToQuery.getRoom().getName() + "." + deviceToQuery.getName() + ")");
	    	String[] commandArray = null;

			String serverResponse = readSocket();
	    	// The reply must start with "COMMANDS"; analyzeMessage then checks the same prefix
	    	// after DEVICE and DEVICES, which do not match "COMMANDS".
	    	if(serverResponse.startsWith("COMMANDS") ){
			    commandArray = (String[]) analyzeMessage(serverResponse);	
			    if(commandArray != null && commandArray.length > 0 ){
					Miscellaneous.logEvent("commandArray: " + commandArray[0], 4);
				    for(String commandString : commandArray){
				    	Command c = new Command();
				    	c.setDevice(deviceToQuery);
						c.fromNetworkString(commandString);
						returnList.add(c);
					}
			    }else{
				    Miscellaneous.logEvent("Device has no commands.", 3);
			    }
	    	}else{
	    		Miscellaneous.logEvent("Invalid response: " + serverResponse, 1);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnList;
    }
    
    /**
     * The finally block marks the device cache invalid whether the request succeeds, fails with an
     * IOException or throws a server error.
     */
    public ArrayList<Rule> getRuleList() throws ServerReportsErrorException{
		Miscellaneous.logEvent("Requesting rule list............. ", 4);
    	ArrayList<Rule> returnList = new  ArrayList<Rule>();
		try {
			writeSocket("RULE.GETLIST()");
	    	String[] ruleArray = null;

			String serverResponse = readSocket();
	    	if(serverResponse.startsWith("RULES") ){
			    ruleArray = (String[]) analyzeMessage(serverResponse);	
			    if(ruleArray != null && ruleArray.length > 0 ){
				    for(String ruleString : ruleArray){
				    	Rule r = new Rule();
						r.fromNetworkString(ruleString);
						returnList.add(r);
					}
			    }else{
				    Miscellaneous.logEvent("Don't have rules.", 3);
			    }
	    	}else{
	    		Miscellaneous.logEvent("Invalid response: " + serverResponse, 1);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			Device.setDeviceCacheInvalid(true);
		}
		return returnList;
    }
    
    /**
     * Same pattern as the rule list: the reply must start with "USERS", and an empty or unexpected
     * reply gives an empty list.
     */
    public ArrayList<User> getUserList() throws ServerReportsErrorException{
		Miscellaneous.logEvent("Requesting user list............. ", 4);
    	ArrayList<User> returnList = new  ArrayList<User>();
		try {
			writeSocket("USER.GETLIST()");
	    	String[] userArray = null;

			String serverResponse = readSocket();
	    	if(serverResponse.startsWith("USERS") ){
			    userArray = (String[]) analyzeMessage(serverResponse);	
			    if(userArray != null && userArray.length > 0 ){
					Miscellaneous.logEvent("userArray: " + userArray[0], 4);
				    for(String userString : userArray){
				    	User u = new User();
						u.fromNetworkString(userString);
						returnList.add(u);
					}
			    }else{
				    Miscellaneous.logEvent("Don't have users.", 3);
			    }
	    	}else{
	    		Miscellaneous.logEvent("Invalid response: " + serverResponse, 1);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnList;
    }
    
    /**
     * Sends the schedule after "SCHEDULE.CREATE():". Returns true only for an exact "SUCCESS",
     * throws for an ERROR reply (with a fallback text when the server gives no reason) and returns
     * false for any other reply or an IOException, which is logged but not stored in
     * lastErrorMessage.
     */
    public boolean scheduleCommand(ScheduleTemplate schedule) throws ServerReportsErrorException{
    	String message = "SCHEDULE.CREATE():";
    	message += schedule.toNetworkString();
    	try {
			writeSocket(message);
	    	String response = readSocket();
	    	if(response.equals("SUCCESS")){
	    		return true;
	    	}else if(response.startsWith("ERROR")){
	    		if(response.contains(":")){
	        		throw new ServerReportsErrorException(response.substring(response.indexOf(":") + 1));
	    		}
	    		else{
	        		throw new ServerReportsErrorException("Unknown error. Server didn't specify.");
	    		}
	    	}
		} catch (IOException e) {
			Miscellaneous.logEvent(e.getMessage(), 1);
		}
		return false;
    }
    
    /**
     * Unlike creation, the serialised schedule is placed inside the brackets, e.g.
     * "SCHEDULE.DELETE(" + schedule text + ")"; reply handling is the same as scheduleCommand.
     */
    public boolean scheduleDelete(ScheduleTemplate schedule) throws ServerReportsErrorException{
    	String message = "SCHEDULE.DELETE(";
    	message += schedule.toNetworkString();
    	message += ")";
    	try {
			writeSocket(message);
	    	String response = readSocket();
	    	if(response.equals("SUCCESS")){
	    		return true;
	    	}else if(response.startsWith("ERROR")){
	    		if(response.contains(":")){
	        		throw new ServerReportsErrorException(response.substring(response.indexOf(":") + 1));
	    		}
	    		else{
	        		throw new ServerReportsErrorException("Unknown error. Server didn't specify.");
	    		}
	    	}
		} catch (IOException e) {
			Miscellaneous.logEvent(e.getMessage(), 1);
		}
		return false;
    }
    
    /**
     * Fields are joined with ";commSep" and force is sent as "1" or "0". Boolean.TRUE.equals turns
     * a null, a string array or false into false, while an ERROR reply with a colon surfaces as
     * ServerReportsErrorException.
     */
    public boolean runCommand(String roomName, String deviceName, String commandName, boolean useForce) throws ServerReportsErrorException{
    	String useForceString = "0";
    	if(useForce){
    		useForceString = "1";
    	}
    	try {
			writeSocket("COMMAND.RUN():" + roomName + "." + deviceName + ";commSep" + commandName + ";commSep" + useForceString);
			Object returnValue = analyzeMessage(readSocket());
			return Boolean.TRUE.equals(returnValue);	
		} catch (IOException e) {
	    	e.printStackTrace();
	    	setLastErrorMessage(e.getMessage());
	    	return false;
		}
    }

    /**
     * The desired state is sent as given, not converted; otherwise the same as runCommand with the
     * SWITCH sub-command.
     */
    public boolean switchDevice(String roomName, String deviceName, String desiredState, boolean useForce) throws ServerReportsErrorException{   	
    	try {
    		String useForceString;
	    	if(useForce){
	    		useForceString = "1";
	    	}else{
	    		useForceString = "0";
	    	}
			writeSocket("COMMAND.RUN(SWITCH):" + roomName + "." + deviceName + ";commSep" + desiredState + ";commSep" + useForceString);
			Object returnValue = analyzeMessage(readSocket());
			return Boolean.TRUE.equals(returnValue);	
		} catch (IOException e) {
	    	e.printStackTrace();
	    	setLastErrorMessage(e.getMessage());
	    	return false;
		}
    }
    
    /**
     * Here the state is a boolean, sent as "1" or "0" after the group's own network form.
     */
    public boolean switchDeviceGroup(DeviceGroup dg, boolean desiredState, boolean useForce) throws ServerReportsErrorException{
    	try {
    		String desiredStateString;
    		if(desiredState){
    			desiredStateString = "1";
    		}else{
    			desiredStateString = "0";
    		}
    		String useForceString;
	    	if(useForce){
	    		useForceString = "1";
	    	}else{
	    		useForceString = "0";
	    	}
			writeSocket("COMMAND.RUN(SWITCHGROUP):" + dg.toNetworkString() + ";commSep" + desiredStateString + ";commSep" + useForceString);
			Object returnValue = analyzeMessage(readSocket());
			return Boolean.TRUE.equals(returnValue);	
		} catch (IOException e) {
	    	e.printStackTrace();
	    	setLastErrorMessage(e.getMessage());
	    	return false;
		}
    }
    
    /**
     * Logs the request and the parsed reply at level 2; the Boolean check makes any non-success
     * reply false.
     */
    public boolean  switchRoom(String roomName, String desiredState, boolean useForce) throws ServerReportsErrorException{
    	try {
    		String useForceString;
	    	if(useForce){
	    		useForceString = "1";
	    	}else{
	    		useForceString = "0";
	    	}
	    	Miscellaneous.logEvent("Requesting to switch room " + roomName + " to " + desiredState + " force: " + useForceString + "...", 2);
			writeSocket("COMMAND.RUN(SWITCHROOM):" + roomName + ";commSep" + desiredState + ";commSep" + useForceString);
			Object returnValue = analyzeMessage(readSocket());
	    	Miscellaneous.logEvent("Server responded: " + String.valueOf(returnValue), 2);
			return Boolean.TRUE.equals(returnValue);	
		} catch (IOException e) {
	    	e.printStackTrace();
	    	setLastErrorMessage(e.getMessage());
	    	return false;
		}
    }
    
    /**
     * No room or device name is sent, only the state and the force flag.
     */
    public boolean  switchAll(String desiredState, boolean useForce) throws ServerReportsErrorException{ 	
    	try {
    		String useForceString;
	    	if(useForce){
	    		useForceString = "1";
	    	}else{
	    		useForceString = "0";
	    	}
	    	Miscellaneous.logEvent("Requesting to switch all to " + desiredState + " force: " + useForceString + "...", 2);
			writeSocket("COMMAND.RUN(SWITCHALL):" + desiredState + ";commSep" + useForceString);
			Object returnValue = analyzeMessage(readSocket());
	    	Miscellaneous.logEvent("Server responded: " + String.valueOf(returnValue), 2);
			return Boolean.TRUE.equals(returnValue);	
		} catch (IOException e) {
	    	e.printStackTrace();
	    	setLastErrorMessage(e.getMessage());
	    	return false;
		}
    }
    
    protected void setLastErrorMessage(final String error){
    	lastErrorMessage = error;
    }
    
    public String getLastErrorMessage(){
    	return lastErrorMessage;
    }
    
    /**
     * Takes the first element of the parsed ROOMS array; a null or non-array reply throws an
     * unchecked exception here, since only IOException and server errors are caught and turned
     * into null.
     */
    public Room getRoom(String roomName){
    	try {
			writeSocket("ROOM.GET(" + roomName + ")");
			String roomParameterArray = ((String[]) analyzeMessage(readSocket()))[0];
	    	Room r = new Room();
			r.fromNetworkString(roomParameterArray);
			return r;
		} catch (IOException e) {
			Miscellaneous.logEvent("IOException in Room->getRoom():", 1);
			e.printStackTrace();
			return null;
		} catch (ServerReportsErrorException e) {
			Miscellaneous.logEvent("ServerReportsErrorException in Room->getRoom():", 1);
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Both exceptions propagate to the caller; the array comes from splitting the reply text with
     * Diverse.networkSeparatorCommunication.
     */
    public String[] suggestRadioCodes() throws IOException, ServerReportsErrorException{
    	writeSocket("DEVICE.SUGGESTRADIOCODE()");
    	return (String[])analyzeMessage(readSocket());
    }

	/**
	 * analyzeMessage only splits replies starting with "SCHEDULES(", so another reply gives null
	 * or a boolean and the cast or loop throws; an IOException returns null.
	 */
	public ArrayList<Schedule> getScheduleList() throws ServerReportsErrorException {
		try {
			ArrayList<Schedule> returnList = new ArrayList<Schedule>();
			writeSocket("SCHEDULE.GETLIST");
	    	Object serverResponse = analyzeMessage(readSocket());
	    	String[] scheduleArray = (String[])serverResponse;
	    	for(String scheduleString : scheduleArray){
	    		Schedule schedule = new Schedule();
	    		schedule.fromNetworkString(scheduleString);
	    		returnList.add(schedule);
	    	}
		    return returnList;
    	} catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	}
	}

	/**
	 * Socket.isConnected stays true once a connection was made, even after the peer closes, so
	 * this only detects a missing or never-connected socket; writeSocket relies on it.
	 */
	public boolean checkConnection(boolean activeCheck) {
		// Only a passive check of the socket state; activeCheck makes no difference
		if(serverSocket != null && serverSocket.isConnected()){
			if(activeCheck){
				return true; 
			}
			return true; //Parameter sended is false
		}else{
			return false;
		}
	}

	/**
	 * Drops the first six characters, so "ERROR:no room" gives "no room"; a shorter string makes
	 * substring throw.
	 */
	public static String extractErrorMessageFromResponse(String response) {
		return response.substring("ERROR:".length());
	}

	/**
	 * The flag is sent as a number from Diverse.boolToInt after ";commSep"; both exceptions store
	 * their message in lastErrorMessage and return false.
	 */
	public boolean setLocation(boolean desiredState, String locationName){
		try {
			writeSocket("USER.SETLOCATION(" + locationName + ";commSep" + String.valueOf(Diverse.boolToInt(desiredState)) +")");
			Object returnValue = analyzeMessage(readSocket());
			return Boolean.TRUE.equals(returnValue);
		} catch (IOException e) {
			e.printStackTrace();
			setLastErrorMessage(e.getMessage());
			return false;
		} catch (ServerReportsErrorException e) {
			e.printStackTrace();
			setLastErrorMessage(e.getMessage());
			return false;
		}
	}
}
