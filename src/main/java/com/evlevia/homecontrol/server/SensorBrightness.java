/*
 * Reads a brightness sensor at a fixed interval and stores each accepted reading as a fraction of
 * its maximum. run loops until a stop is requested. On each pass it reads either a remote sensor
 * node over HTTP, when the address contains a colon, or a local channel through an external
 * script; both paths set brightnessValue and brightnessMax. It then checks that pair, inserts it
 * into the environment table, records activity, evaluates brightness rules, prunes old rows and
 * sleeps for the configured number of minutes. create stores the sensor itself in the sensors
 * table and keeps the generated id.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.RuleTemplate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SensorBrightness extends Sensor {

	/**
	 * Path is relative to the working directory; the channel is passed as the script's only
	 * argument and its output is parsed as value/max.
	 */
	protected static final String sensorExecutable = "./" + "readBrightness.py";
	/**
	 * Maximum number of script runs per reading before readBrightnessFromLocalPin gives up.
	 */
	protected static final int sensorReadAttempts = 20;
	/**
	 * Pause in milliseconds after a run that produced no value/max line.
	 */
	protected static final int sensorWaitBetweenAttempts = 4000;
	/**
	 * Used twice: passed to the timeout command in whole seconds (5000 / 1000 = 5) and as the
	 * waitFor limit in milliseconds.
	 */
	protected static final int sensorWaitTimeout = 5000;
	
	protected static final int brightnessMin = 0;

	
	/**
	 * These markers delimit the machine-readable part of a sensor node's web page; the text
	 * between them is split on semicolons.
	 */
	protected final String sensorNodeStartmarker	= "<!-- startMarker ";
	protected final String sensorNodeEndmarker		= " endMarker -->";
	
	protected int brightnessValue;
	/**
	 * Scale for brightnessValue; run divides by it and discards readings when it is zero.
	 */
	protected int brightnessMax;
	
	/**
	 * The frequency is in minutes, because run sleeps frequency * 60 * 1000 ms between readings.
	 */
	public SensorBrightness(String name, String pinOrAddress, int frequency) {
		super(name, pinOrAddress);
		setFrequency(frequency);
		super.readFromDB();
	}
	
	public int getBrightnessValue() {
		return brightnessValue;
	}

	public void setBrightnessValue(int brightnessValue) {
		this.brightnessValue = brightnessValue;
	}

	public int getBrightnessMax() {
		return brightnessMax;
	}

	public void setBrightnessMax(int brightnessMax) {
		this.brightnessMax = brightnessMax;
	}

	public void run() {

		// setDefaultUncaughtExceptionHandler is static, so this sets the handler for every thread
		// in the JVM, not just this sensor thread.
		Thread.setDefaultUncaughtExceptionHandler(Miscellaneous.getUncaughtExceptionHandler(3));
		
		try {
			do {
				try {
					boolean haveValue = false;
					
					// We are to measure a remote sensor
					if (sensorPinOrAddress.contains(":")) {
						// Remote and local reads share one contract: true means both brightness
						// fields were set from a value/max pair.
						haveValue = readBrightnessFromSensorNode();
					}
					// Local
					else {
						haveValue = readBrightnessFromLocalPin();
					}

					if (haveValue) {
						
						// Negative readings, readings above their maximum and a maximum of zero are
						// discarded. Other values are stored.
						if (getBrightnessValue() >= 0 && getBrightnessValue() <= getBrightnessMax() && getBrightnessMax() > 0) {
							// One row per accepted reading, keyed by this sensor's id.
							String query = "INSERT INTO environment (sensorid, timestamp, brightness) " +
														"VALUES (?, ?, ?)";
							
														// Store as a factor between 0 and 1
							try {																					
								// The cast keeps integer division from truncating: a reading of 24
								// with a maximum of 1000 is stored as 0.024, not 0.
								double brightnessFactor = (double)getBrightnessValue() / getBrightnessMax();
								Miscellaneous.logEvent("Brightness value: " + String.valueOf(getBrightnessValue()) + ", BrightnessMax: " + String.valueOf(getBrightnessMax()) + ", Brightness factor: " + String.valueOf(brightnessFactor), 5);
																			
								PreparedStatement preparedStmt = DatabaseHandler.getInstance().getConnection().prepareStatement(query);
										    	preparedStmt.setLong(1, this.getId());
										    	// Timestamp is epoch milliseconds at the time of
										    	// storing, not the time of measuring.
										    	preparedStmt.setLong(2, new Date().getTime());
										    	preparedStmt.setDouble(3, brightnessFactor);
										    	
										    	Miscellaneous.logEvent(preparedStmt.toString(), 5);
										    				
										    	long amountRowsChanged = preparedStmt.executeUpdate();
										    	preparedStmt.close();
										    	// Activity, success log and rule checks happen only
										    	// when the insert reported at least one changed row.
										    	if (amountRowsChanged > 0) {
										    		this.saveLastActivity();
										    		Miscellaneous.logEvent("Environment values successfully stored in database.", 2);
										    		
										    		// Rules are evaluated only when the value differs
										    		// from Room.invalidBrightnessValue, even though the
										    		// row is already stored.
										    		if (this.brightnessValue != Room.invalidBrightnessValue) {
										    			Rule.checkRulesThatUse(RuleTemplate.RuleTriggerTemplate.Enum_ObjectType.brightness, this);		
										    		}
										    	}
										    	else {
										    		Miscellaneous.logEvent("Error storing brightness value in database.", 2);
										    	}
										}
										catch (Exception e) {
											// Storage failures are caught here, so the loop
											// continues and the sensor is not stopped.
											Miscellaneous.logEvent("Error storing brightness value in database.", 2);
										}
									}
									// Don't keep that value
									else {
										Miscellaneous.logEvent("Monitored value out of accepted interval. Brightness: " + String.valueOf(brightnessValue) + ". Not keeping that value.", 3);
									}
							}
							// Don't keep that value
							else {
								// Reached when the read method returned false; the same message is
								// logged as for an out-of-range value.
								Miscellaneous.logEvent("Monitored value out of accepted interval. Brightness: " + String.valueOf(brightnessValue) + ". Not keeping that value.", 3);
							}
				
							// Delete old values in table environment
							Sensor.cleanupOldEnvironmentValues();
							
							// Wait until next run should be performed
							try {
				            	// Old environment rows are pruned on every pass, whether or not a
				            	// value was stored. Then the thread sleeps; for example, a
				            	// frequency of 5 gives 5 * 60 * 1000 = 300000 ms.
				            	Thread.sleep((getFrequency() * 60) * 1000);
							} catch (InterruptedException e) {
								Miscellaneous.logEvent("Couldn't sleep before next brightness reading.", 4);
							}
			
				        }
				        // Error reading 
				        catch (Exception e) {
				        	// Any exception escaping a read, such as a number that fails to parse,
				        	// logs the trace and calls requestStop before the loop condition is
				        	// checked.
				        	Miscellaneous.logEvent("Error reading brightness sensor. Stopping sensor. " + Miscellaneous.getStackTraceAsString(e), 1);
				        	requestStop();
				        }
			
				} while(this.stopRequested == false);
			}
	
			catch (Exception e) {
				Miscellaneous.logEvent("Unknown error in sensor: " + e.getMessage(), 1);
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}

	    }
	
	/**
	 * Runs the script up to sensorReadAttempts times until one run prints a value/max line. It
	 * returns true only if the final run succeeded, exited with 0 and gave 0 <= value <= max. An
	 * IOException from starting or talking to the process ends all attempts and returns false.
	 */
	public boolean readBrightnessFromLocalPin() {
		Miscellaneous.logEvent("Reading sensor " + this.sensorName + " in room " + this.getRoom().getName() + " on channel " + this.sensorPinOrAddress + "...", 4);	

		int attemptCounter = 1;
		try {
        	String line = null;
        	OutputStream stdin = null;
        	InputStream stderr = null;
        	InputStream stdout = null;
        	Process process = null;
        	
        	boolean readSuccess = false;
    		do {

        		Miscellaneous.logEvent("Sensor read attempt: " + String.valueOf(attemptCounter), 5);
    			
    			// Built as sudo path, timeout path, 5, the script and the channel, separated by
    			// spaces.
    			String commandToExecute = Sensor.getSudoPath() + " " +
    					 Sensor.getTimeoutPath() + " " +
    								 					String.valueOf(sensorWaitTimeout / 1000) + " " +
			   				 							sensorExecutable + " " +
			   				 								sensorPinOrAddress;
    			Miscellaneous.logEvent("Executing: " + commandToExecute, 5);
    			
    			process = Runtime.getRuntime().exec(commandToExecute);
        		stdin = process.getOutputStream();
        		stderr = process.getErrorStream();
        		stdout = process.getInputStream();
    	        // Three fixed lines are written and stdin is closed before any output is read.
    	        line = "param1\n";
    	        stdin.write(line.getBytes());
    	        stdin.flush();
    		 
    	        line = "param2\n";
    	        stdin.write(line.getBytes());
    	        stdin.flush();
    		 
    	        line = "param3\n";
    	        stdin.write(line.getBytes());
    	        stdin.flush();
    		 
    	        stdin.close();
    		 
    	        // Read stdout and parse the value
    	        BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stdout));
    	        // stdout is read to its end before waiting for the process. Every line containing
    	        // a slash is parsed, so a later pair overwrites an earlier one. For example,
    	        // "30/1023" sets the value to 30 and the maximum to 1023.
    	        while ((line = brCleanUp.readLine()) != null) {
    	                Miscellaneous.logEvent("[Stdout] " + line, 4);
    	                if (line.contains("/")) {
    	                	String[] values = line.split("/");
	                		setBrightnessValue(Integer.parseInt(values[0]));
	                		setBrightnessMax(Integer.parseInt(values[1]));
	                		readSuccess = true;
    	                }
    	        }
    	        brCleanUp.close();
    		 
    	        // clean up if any output in stderr
    	        brCleanUp = new BufferedReader(new InputStreamReader(stderr));
    	        // stderr is drained and discarded.
    	        while ((line = brCleanUp.readLine()) != null) {
    	        }
    	        brCleanUp.close();
    	        
    	        try {
    	        	try {       		
    	        		// If the process has not exited within sensorWaitTimeout ms, it is
    	        		// destroyed and this attempt continues as a failure unless a value was
    	        		// already parsed.
    	        		if (!process.waitFor(sensorWaitTimeout, TimeUnit.MILLISECONDS)) {  
    	        			Miscellaneous.logEvent("Timeout of " + String.valueOf(sensorWaitTimeout) + " ms reached. Stopping measurement attempt.", 3);
    	        			process.destroy();
    	        		}
    	        	} catch(NoSuchMethodError e) {
    	        		// Runtime without waitFor(long, TimeUnit): wait without timeout
    	               process.waitFor();
    	        	}
    	        } catch (InterruptedException e) {
    				Miscellaneous.logEvent("Waiting for process failed: " + Miscellaneous.getStackTraceAsString(e), 4);
    				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
    			}
    	        
    	        // Error reading sensor
	            if (readSuccess == false) {
	            	try {
	            		// Sleeps only after a failed attempt, so a successful run returns without
	            		// delay.
	            		Thread.sleep(sensorWaitBetweenAttempts); // We will wait some time before we try again
	            	} catch (Exception e) {             		
	            	}
	            }

    	        // The loop ends after a successful attempt or once attemptCounter passes 20.
    	        attemptCounter++;
    		}
    		while (attemptCounter <= sensorReadAttempts && readSuccess == false);
	            
	        // Process successful and value plausible
            if (readSuccess && process.exitValue() == 0 && getBrightnessValue() >= 0 && getBrightnessMax() >= getBrightnessValue()) {
            	// The process checked here is the one from the last attempt. A maximum of 0 with a
            	// value of 0 passes here but is discarded later by run.
            	Miscellaneous.logEvent("Sensor " + this.sensorName + " said " + String.valueOf(getBrightnessValue()) + " with a maximum of " + String.valueOf(getBrightnessMax()), 3);
    			return true;
    		}
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}

		// attemptCounter is one past the last attempt made, so after 20 failures it holds 21 and
		// 20 is logged.
		Miscellaneous.logEvent("Error reading brightness sensor. Attempts: " + String.valueOf((attemptCounter)-1), 1);
		return false;
	}
	
	/**
	 * Fetches the node's page over HTTP from the address returned by getSensorPin. It returns
	 * false if the response contains "error" or the fifth field has no slash. Missing markers, too
	 * few fields or non-numeric parts raise exceptions that run catches, which stops the sensor.
	 */
	protected boolean readBrightnessFromSensorNode() {

		Miscellaneous.logEvent("Reading brightness sensor " + this.sensorName + " in room " + this.getRoom().getName() + " on tcp socket " + this.sensorPinOrAddress + "...", 4);	

        // Download webpage of node
		String serverResponse = Miscellaneous.downloadWebpage("http://" + this.getSensorPin());
		
		// Any occurrence of "error" anywhere in the page, not just an error status, counts as a
		// failed read.
		if (!serverResponse.contains("error")) {
	       	// Takes the text after the start marker up to the first end marker.
	       	String relevantPart = serverResponse.substring(serverResponse.indexOf(this.sensorNodeStartmarker) + this.sensorNodeStartmarker.length(), serverResponse.indexOf(this.sensorNodeEndmarker));
	        String[] values = relevantPart.split(";");	
	        
	        // Is of type 24/1000. So an integer brightnessValue, [a / character] and a brightnessMax value following
	        if (values[4].contains("/")) {
	        	// Index 4 is the fifth semicolon-separated field.
	        	String[] brightnessValues = values[4].split("/");
	        	setBrightnessValue(Integer.parseInt(brightnessValues[0]));
	        	setBrightnessMax(Integer.parseInt(brightnessValues[1]));
	        	return true;
	        }
		}
		
		return false;
		
	}
	
	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, so the
	 * exception means alive and a returned value means finished.
	 */
	protected boolean isProcessAlive(Process process) {
	    try {
	        process.exitValue();
	        return false;
	    } catch(IllegalThreadStateException e) {
	        return true;
	    }
	}
	
	/**
	 * Inserts the sensor with its frequency and pin. On success it adopts the database-generated
	 * key as its id and sets the client change bit. It returns false when no key comes back, which
	 * also records the error with ClientHandler, or on SQLException.
	 */
	public boolean create() {
    	String query = "INSERT INTO sensors (sensors.name, sensors.roomid, sensors.responsiblenode, sensors.sensortype, sensors.frequency, sensors.pin) " +
						"VALUES (?, ?, ?, ?, ?, ?)";
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
			try {
				PreparedStatement preparedStmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
								    	preparedStmt.setString(1, this.getSensorName());
								    	preparedStmt.setLong(2, this.getRoom().getId());
								    	preparedStmt.setLong(3, this.getNode().getId());
								    	preparedStmt.setInt(4, this.getSensorTypeInt());
								    	preparedStmt.setInt(5, this.getFrequency());
								    	preparedStmt.setString(6, this.getSensorPin());
				
				
				preparedStmt.executeUpdate();
	                ResultSet rs = preparedStmt.getGeneratedKeys();
	                if(rs.next()){
	                    // The generated key is read as an int and becomes this sensor's id.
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
	/**
	 * change and delete both return false without touching the database.
	 */
	public boolean change() {
		return false;
	}
	public boolean delete() {
		return false;
	}
}
