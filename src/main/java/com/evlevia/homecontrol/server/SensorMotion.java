/*
 * Reports motion events from a local input pin or a remote sensor node. When the address contains
 * a colon, run only subscribes the sensor to SensorUdpListener and returns, and each later
 * notifyOfNewValues call is treated as one event. Otherwise run loops on an external gpio
 * wait-for-interrupt command and treats each exit code of 0 as one event. Either way, an event
 * records last activity and, only if that succeeds, checks motion rules and sets the client change
 * bit. requestUpdates asks the remote node over HTTP, with a keyed hash, to push updates to this
 * host's UDP watch port.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.Cryptography;
import com.evlevia.homecontrol.common.RuleTemplate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SensorMotion extends Sensor implements SensorSubscribable {

	/**
	 * The constant's name is passed as the last argument of gpio wfi and stored in the direction
	 * column by create.
	 */
	public enum directionEnum {rising, falling};
	private directionEnum sensorDirection;
	
	public SensorMotion(String name, String pinOrAddress, directionEnum direction) {
		super(name, pinOrAddress);
		sensorDirection = direction;
		super.readFromDB();
	}
	
	public directionEnum getSensorDirection() {
		return sensorDirection;
	}

	public void setSensorDirection(directionEnum sensorDirection) {
		this.sensorDirection = sensorDirection;
	}
	
	/**
	 * Blocks until the gpio process ends, because stdout is read to its end before waitFor. It
	 * returns true only when the exit value is 0; any other exit value or an IOException logs an
	 * error and returns false.
	 */
	public boolean waitUntilInputChanged() { 
		// For example, pin 7 with direction rising gives "/usr/local/bin/gpio wfi 7 rising".
		String command = "/usr/local/bin/gpio wfi " + this.sensorPinOrAddress + " " + this.sensorDirection.toString();
		
		Miscellaneous.logEvent("Waiting for sensor " + this.sensorName + " in room " + this.getRoom().getName() + "...", 3);
		Miscellaneous.logEvent("Using command: " + command, 5);
		
        String line = null;
        OutputStream stdin = null;
        InputStream stderr = null;
        InputStream stdout = null;

	        //process stuff
	        try {
				Process process = Runtime.getRuntime().exec(command);
				stdin = process.getOutputStream();
	    		stderr = process.getErrorStream();
	    		stdout = process.getInputStream();
	            line = "param1\n";
	            stdin.write(line.getBytes());
	            stdin.flush();
	    		 
	            line = "param2\n";
	            stdin.write(line.getBytes());
	            stdin.flush();
	    		 
	            line = "param3\n";
	            stdin.write(line.getBytes());
	            stdin.flush();	    		 
	    	        
	            // clean up Stdout if any
	            BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stdout));
	            // stdout lines are only logged; nothing in them affects the result.
	            while ((line = brCleanUp.readLine()) != null) {
	                    Miscellaneous.logEvent("[Stdout] " + line, 5);
	            }
	            brCleanUp.close();
	    		 
	            // clean up Stderr if any
	            brCleanUp = new BufferedReader(new InputStreamReader(stderr));
	            while ((line = brCleanUp.readLine()) != null) {
	            }
	            brCleanUp.close();
	    		 
	            // do clean up here and close stdin, stdout, and stderr
	            try {
					process.waitFor();
				} catch (InterruptedException e) {
					Miscellaneous.logEvent("Waiting for process failed: " + Miscellaneous.getStackTraceAsString(e), 4);
				}
	        	// The streams are closed only after the process has ended.
	        	stdin.close();
	        	stderr.close();
	        	stdout.close();
	        	
	        	// The exit code alone decides whether motion is reported.
	        	if (process.exitValue() == 0) {
					Miscellaneous.logEvent("Sensor " + this.sensorName + " reports activity.", 2);
					return true;
	        	}
			} catch (IOException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}

		Miscellaneous.logEvent("Error sensor reading.", 3);
		return false;
	}

	/**
	 * The remote branch ends run right after subscribing, so no loop runs for node sensors. In the
	 * local branch, a failed wait breaks out of the loop and ends the thread; otherwise the loop
	 * repeats until stopRequested is set.
	 */
	public void run() {

		Thread.setDefaultUncaughtExceptionHandler(Miscellaneous.getUncaughtExceptionHandler(3));
		
		try {
			// Check if it is a sensor node
			if (this.sensorPinOrAddress.contains(":")) {
				Miscellaneous.logEvent("Subscribing to udp listener to monitor sensor " + this.sensorName + " in room " + this.getRoom().getName() + " from sensor node " + this.sensorPinOrAddress + "...", 3);
				SensorUdpListener.subscribe(this);
			}
			// Local
			else {
				do {
					Miscellaneous.logEvent("Starting thread to monitor sensor " + this.sensorName + " on (wiringPi) pin " + this.sensorPinOrAddress + " for state " + sensorDirection.toString() + "...", 3);
					if (waitUntilInputChanged()) {
						Miscellaneous.logEvent("Motion detected.", 3);
						// Rules and the change bit are handled only if the activity time was
						// saved.
						if (this.saveLastActivity()) {
							Miscellaneous.logEvent("Motion update stored in database.", 4);
							Rule.checkRulesThatUse(RuleTemplate.RuleTriggerTemplate.Enum_ObjectType.motion, this);
							
							try {
				    			// A failure here is caught separately so it cannot end the
				    			// monitoring loop.
				    			ClientHandler.setChangeBit(true);
							}
							catch (Exception e) {
								Miscellaneous.logEvent("Error notifying client handler of change. This may result in automatic actions not happening: " + e.getMessage(), 3);
								Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
							}
						}
						else {
							Miscellaneous.logEvent("Input change could not be stored in database.", 3);
						}
					}
					else {
						Miscellaneous.logEvent("Error. This sensor is not active.", 3);
						break;
					}
				}
				while(stopRequested == false);					
			}
	
		}
		catch (Exception e) {
			Miscellaneous.logEvent("Unknown error in sensor: " + e.getMessage(), 1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}

    }
	
	public boolean create() {
    	// Unlike the brightness sensor, this row stores the edge direction instead of a frequency.
    	String query = "INSERT INTO sensors (sensors.name, sensors.roomid, sensors.responsiblenode, sensors.sensortype, sensors.pin, sensors.direction) " +
						"VALUES (?, ?, ?, ?, ?, ?)";
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
			// try-with-resources closes the statement on every path, including the early return.
			try (PreparedStatement preparedStmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
								    	preparedStmt.setString(1, this.getSensorName());
								    	preparedStmt.setLong(2, this.getRoom().getId());
								    	preparedStmt.setLong(3, this.getNode().getId());
								    	preparedStmt.setInt(4, this.getSensorTypeInt());
								    	preparedStmt.setString(5, this.getSensorPin());
								    	preparedStmt.setString(6, this.getSensorDirection().toString());
				
				
				preparedStmt.executeUpdate();
	                ResultSet rs = preparedStmt.getGeneratedKeys();
	                if(rs.next()){
	                    setId(rs.getInt(1));
	                    Miscellaneous.logEvent("INSERT-ID: " + String.valueOf(getId()), 5);
	                	Miscellaneous.logEvent("Inserting new sensor succeeded.", 2);
	                	ClientHandler.setChangeBit(true);
	                    return true;
	                }
	                String error = "Inserting new sensor failed.";
	                Miscellaneous.logEvent(error, 1);
	                ClientHandler.getInstance().setLastError(error);
				} catch (SQLException e) {
			    	Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				}
			return false;
	}
	public boolean change() {
		return false;
	}
	public boolean delete() {
		return false;
	}
	
	
	//== Implement SensorSubscribable ==//
	//
	
	@Override
	public void notifyOfNewValues(Object data) {	
		
		// The data argument is not read; each call counts as one motion event and runs the same
		// save, rule and change-bit steps as the local loop in run.
		Miscellaneous.logEvent("Sensor " + this.getSensorName() + " in room " + this.getRoom().getName() + " received motion update.", 3);		
		if (saveLastActivity()) {
			Miscellaneous.logEvent("Sensor " + this.getSensorName() + " in room " + this.getRoom().getName() + " motion update stored in database.", 4);
			Rule.checkRulesThatUse(RuleTemplate.RuleTriggerTemplate.Enum_ObjectType.motion, this);
			
			try {
    			ClientHandler.setChangeBit(true);
			}
			catch (Exception e) {
				Miscellaneous.logEvent("Sensor " + this.getSensorName() + " in room " + this.getRoom().getName() + ": Error notifying client handler of change. This may result in automatic actions not happening: " + e.getMessage(), 3);
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
		}
		else {				
			Miscellaneous.logEvent("Sensor " + this.getSensorName() + " in room " + this.getRoom().getName() + " motion update could not be stored in database.", 3);
		}
	}
	
	/**
	 * Returns true only when the node answered, its reply passed authenticateMessage and its sixth
	 * field is "success". Every failure, including exceptions, is logged and returns false.
	 */
	@Override
	public boolean requestUpdates() {				

		Miscellaneous.logEvent("Trying to subscribe to " + this.toString() + "...", 3);
    	
		try {
			// Add our own udp listener address that the sensor node will send updates to
			Node myNode = new Node(Settings.nodeName);
			// The own node's network name is resolved to a numeric IP, so the remote node receives
			// an address it can send to directly.
			String networkName = myNode.getNetworkNameOrAddress();
			
			InetAddress ipAddress = InetAddress.getByName(networkName);
			
			String urlAddress = ipAddress.getHostAddress() + ":" + String.valueOf(Settings.sensorUdpWatchPort);
			
			// action=requestUpdates&updateAddress=[host]:[port]
	    	String requestAddress = "action=requestUpdates" +
	    									"&updateAddress=" + urlAddress;
	    	
	    	// The hash covers the query text plus the shared key and is computed before hashValue
	    	// and the URL prefix are added; the order matters, because it signs exactly the two
	    	// parameters before it.
	    	String hash = Cryptography.getHash(requestAddress + Settings.encryptionKey);
	    	requestAddress += "&hashValue=" + hash;
	    	
	    	requestAddress = "http://" + this.getSensorPin() + "/?" + requestAddress;
			String nodeResponse = Miscellaneous.downloadWebpage(requestAddress);
			
        	// Node temporarily not available
        	if (nodeResponse.equals(Miscellaneous.genericErrorMessage)) {
        		// A reply equal to genericErrorMessage means the download failed, so no parsing is
        		// attempted.
        		return false;
        	}		
        	
            String machineReadableData = cutMachineDataFromWebpage(nodeResponse);
            
            // The reply is not parsed further unless authentication succeeds.
            if (authenticateMessage(machineReadableData) == false) {               
            	Miscellaneous.logEvent("Message could not be authenticated: " + nodeResponse, 3);
            	return false;
            }
            
            String[] values = machineReadableData.split(";");
			// Index 5 is the sixth semicolon-separated field; it is compared ignoring case, and a
			// reply with fewer fields throws and ends in the generic catch below.
			boolean resultBool = values[5].equalsIgnoreCase("success");
            if (!resultBool) {      	
    			Miscellaneous.logEvent("Error requesting updates from sensor node " + this.getSensorPin() + ": " + nodeResponse, 2);            	
            	return false;
            }
			Miscellaneous.logEvent("Sensor node " + this.getSensorPin() + " confirmed to send updates: " + nodeResponse, 2);
        	return true;		
		} 
		catch (UnknownHostException e) {
			// Raised by getByName when the own node's name cannot be resolved.
			Miscellaneous.logEvent("Error requesting updates from sensor node " + this.getSensorPin() + ": Could not resolve my hostname so I cannot give it to the remote sensor node.", 2);
			return false;
		} catch (NoSuchAlgorithmException e) {
			// Raised by getHash when the hash algorithm is unavailable.
			Miscellaneous.logEvent("Error requesting updates from sensor node " + this.getSensorPin() + ": " + Miscellaneous.getStackTraceAsString(e), 2);
			return false;
		} catch (Exception e) {
			Miscellaneous.logEvent("Error requesting updates from sensor node " + this.getSensorPin() + ": " + Miscellaneous.getStackTraceAsString(e), 2);
			return false;
		}
	}	
}
