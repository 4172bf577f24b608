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
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Reads a DHT temperature/humidity sensor, either through the local script when the pin is numeric
 * or over HTTP when it is a "host:port" address. Readings within range are stored in the
 * environment table, and temperature and humidity rules are then checked.
 */
public class SensorTemperatureHumidity extends Sensor{
	protected Double temperature;
	protected Double humidity;
	protected int frequency;
	static final int temperatureMin = -50,
					temperatureMax = 60;
	static final int humidityMin = 0,
					humidityMax = 100;
	static final int arraySize = 4;	
	protected static final String sensorExecutable = "python /home/pi/Adafruit_Python_DHT/examples/AdafruitDHT.py";
		
	/**
	 * Frequency and model are set before readFromDB(). A null model falls back to DHT11.
	 */
	public SensorTemperatureHumidity(String name, String pinOrAddress, String modelString, int frequency){
		super(name, pinOrAddress);
		this.setFrequency(frequency);
		if (modelString == null){
			this.setModelString("dht11");	//When not specified, assume DHT 11.
			Miscellaneous.logEvent("Assuming " + this.modelString + " for sensor model. Null was given.", 3);
		}
		else{
			this.setModelString(modelString);
		}
		readFromDB();
	}
		
	public Double getTemperature(){
		return temperature;
	};
	public Double getHumidity(){
		return humidity;
	};
	@Override
	public int getFrequency(){
		return frequency;
	}
	@Override
	public void setFrequency(int frequency){
		this.frequency = frequency;
	}
		
	@Override
    public void run(){
		Thread.setDefaultUncaughtExceptionHandler(Miscellaneous.getUncaughtExceptionHandler(3));
		String[] resultsArray;
		
		try{	//Capture any uncaught exception / death of the thread
			do{
				try{	//Catch error while reading sensor. Cancels this sensor run if an exception occurs.	
					resultsArray = null;
					// A pin that is neither numeric nor contains ":" leaves resultsArray null, so
					// this cycle stores nothing but still cleans up and sleeps.
					if (Miscellaneous.isNumeric(getSensorPin())){//If sensorPinOrAddress is a number, then it's a pin number, otherwise it's an address
						resultsArray = readViaLocalPin();
					}
					else if (getSensorPin().contains(":")){
						resultsArray = readViaNetwork();
					}
					
					if (resultsArray != null){
						//TODO: Prevent error in parsing e.g. "Failed" value
						temperature = Double.parseDouble(resultsArray[2]);
						humidity = Double.parseDouble(resultsArray[3]);
						
						//Catch out-of-interval values
						if (!(temperature > temperatureMin && temperature < temperatureMax && humidity > humidityMin && humidity < humidityMax)) {
							// The bounds are exclusive, so exactly -50 or 60 °C, or 0 or 100 %, is
							// discarded as well.
							Miscellaneous.logEvent("Monitored values out of accepted interval. Temperature: " + String.valueOf(temperature) + ", humidity: " + String.valueOf(humidity) + ". Not keeping those values.", 3);											
						}
						else{//Only store values if they are within defined range
							//Send measured values to database
							String query = "INSERT INTO environment (sensorid, timestamp, temperature, humidity) VALUES (?, ?, ?, ?)";
							try (PreparedStatement preparedStmt = DatabaseHandler.getInstance().getConnection().prepareStatement(query)) {
								preparedStmt.setLong(1, this.getId());
								// The timestamp is stored as epoch milliseconds.
								preparedStmt.setLong(2, new Date().getTime());
								preparedStmt.setDouble(3, temperature); 
								preparedStmt.setDouble(4, humidity); 
								
								Miscellaneous.logEvent(preparedStmt.toString(), 5);
								long amountRowsChanged;
								amountRowsChanged = preparedStmt.executeUpdate();	
								// Last activity and rule checks happen only after the row has
								// actually been written.
								if (amountRowsChanged > 0){
									saveLastActivity();
									Miscellaneous.logEvent("Temperature and humidity successfully stored in database.",  2);									
									if (temperature != Room.invalidTemperatureValue) Rule.checkRulesThatUse(RuleTemplate.RuleTriggerTemplate.Enum_ObjectType.temperature, this); //See if temperature rules should be acted on
									if (humidity != Room.invalidHumidityValue) Rule.checkRulesThatUse(RuleTemplate.RuleTriggerTemplate.Enum_ObjectType.humidity, this); //See if humidity rules should be acted on
								}
							} 
							catch (Exception e) {
								Miscellaneous.logEvent("Error storing environment values in database.",  2);
							}
						}
					}
					// This is reached only when no exception occurred above. A failed database
					// insert is caught inside, so it does not skip this.
					cleanupOldEnvironmentValues();
				}
				catch (Exception e){
					Miscellaneous.logEvent("Error reading temperature sensor. Canceling this sensor run. " + Miscellaneous.getStackTraceAsString(e), 1);
				}
				finally{ //Will be executed always, no matter if exception thrown or not
					try {
						// Frequency is in minutes, e.g. 5 gives 300000 ms. The product is int
						// arithmetic. A negative value makes sleep throw IllegalArgumentException,
						// which ends the thread through the outermost catch.
						Thread.sleep(getFrequency() * 60 * 1000);
					} 
					catch (InterruptedException e1) {
						// An interrupt only wakes the thread early. The loop still ends only via
						// stopRequested.
						Miscellaneous.logEvent("Couldn't sleep before next temperature reading.", 4);
					}
				}
			}
			while (stopRequested == false);	
		}
		catch (Exception e){	//Unknown deadly error, stop this thread	
			Miscellaneous.logEvent("Unknown error in sensor: " + e.getMessage(), 1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
	}
	
	
	/**
	 * exitValue() throws IllegalThreadStateException while the process has not yet terminated.
	 */
	protected boolean isProcessAlive(Process process) {
		try {
	        process.exitValue();
	        return false;
	    } 
		catch(IllegalThreadStateException e) {
	        return true;
	    }
	}
	
	
	/**
	 * Runs the sensor script up to 20 times until one stdout line carries both values. Returns
	 * {"0", "0815", temperature, humidity}, or null after all attempts fail or on IOException.
	 */
	protected String[] readViaLocalPin(){
		Miscellaneous.logEvent("Reading sensor " + sensorName + " in room " + this.getRoom().getName() + " on pin " + sensorPinOrAddress + "...", 4);
		final int maxAttempts = 20;
		final String endOfEntryChar = "\n";
		final int timeOutInMs = 5000;
	
		String line = null;
		OutputStream stdin = null;
		InputStream stderr = null;
		InputStream stdout = null;
		BufferedReader brCleanUp; 
		Double temperature = null;
		Double humidity = null;
		int i = 1;
		
		try{
			boolean readSuccess = false;
			Process process = null;	
			
			while(i <= maxAttempts && !readSuccess){
				Miscellaneous.logEvent("Sensor read attempt: " + String.valueOf(i), 5);
				
				//Execute sensor void [maxAttempts] times until it succeeds.
				//At the moment the possible sensorCmdLineString parameters are "11" (for DHT-11) or "22" (for DHT-22).
				String sensorCmdLineString = ""; 
				// Any other model leaves this empty, so the script receives only the pin.
				if (modelString.equalsIgnoreCase("dht11")) sensorCmdLineString = "11";
				else if (modelString.equalsIgnoreCase("dht22")) sensorCmdLineString = "22";
				// The 5 here is the timeout utility's limit on the script. It is separate from
				// timeOutInMs, which bounds the Java-side wait below.
				String commandToExecute = getSudoPath() + " " + getTimeoutPath() + " " + String.valueOf(5) + " "  + SensorTemperatureHumidity.sensorExecutable + " " + sensorCmdLineString + " " + sensorPinOrAddress;
				Miscellaneous.logEvent("Executing: " + commandToExecute, 5);
				process = Runtime.getRuntime().exec(commandToExecute);
				
				stdin = process.getOutputStream();
				stderr = process.getErrorStream();
				stdout = process.getInputStream();
	
				line = "param1" + endOfEntryChar;
				stdin.write(line.getBytes() );
				stdin.flush();
	
				line = "param2" + endOfEntryChar;
				stdin.write(line.getBytes() );
				stdin.flush();
	
				line = "param3" + endOfEntryChar;
				stdin.write(line.getBytes() );
				stdin.flush();
	
				// Closing stdin delivers end-of-input to the script after the three lines.
				stdin.close();
	
				//Process command output
				brCleanUp = new BufferedReader(new InputStreamReader(stdout));		//Read stdout
				// Reading stops only at EOF, i.e. when the script closes stdout. Stderr is read
				// only afterwards.
				while ((line = brCleanUp.readLine()) != null) {
					Miscellaneous.logEvent("[Stdout] " + line, 4);
					if (line.contains("Temp") && line.contains("Humidity")){
						//We got a sign temperature and humidity have been read successfully
						//Parse both values, e.g.: "Temp=19.0*  Humidity=47.0%" 
						String temperatureString = "Temp=";
						String temperatureUnit = "*";
						String humidityString = "Humidity=";
						String humidityUnit = "%";
						int start, end;
						
						String searchString = temperatureString; 
						// Example: "Temp=19.0*  Humidity=47.0%" yields "19.0" between "Temp=" and
						// "*", then "47.0" between "Humidity=" and "%", searching from the first
						// end. A missing marker makes substring throw, which propagates to run().
						start = line.indexOf(temperatureString) + searchString.length();
						end = line.indexOf(temperatureUnit, start);
						String tempString = line.substring(start, end);
						temperature = Double.parseDouble(tempString);
						
						searchString = humidityString; 
						start = line.indexOf(humidityString, end) + searchString.length();
						end = line.indexOf(humidityUnit, start);
						String humidString = line.substring(start, end);
						humidity = Double.parseDouble(humidString);
						
						readSuccess = true;
					}
				} 
				brCleanUp.close();	//= Reading finished
				
				
				brCleanUp = new BufferedReader(new InputStreamReader(stderr));		//Read stderr		
				while ((line = brCleanUp.readLine()) != null) {
					Miscellaneous.logEvent("[Stderr] " + line, 4);
				} 
				brCleanUp.close();	//= Reading finished
				
				try {
					try {
					    // A timeout clears readSuccess, so another attempt follows even if values
					    // were parsed.
					    if (!process.waitFor(timeOutInMs, TimeUnit.MILLISECONDS)) {
					        //Time-out occurred -> kill the process. 
					    	readSuccess = false;
					    	Miscellaneous.logEvent("Timeout of " + String.valueOf(timeOutInMs) + " ms reached. Killing check attempt.", 3);
					        process.destroyForcibly();			    	
					    }
					}
					catch (java.lang.NoSuchMethodError e) {
						process.waitFor();	//Fall back to potentially endless waiting, if process.waitFor(long timeout, TimeUnit unit) isn't supported by this Java version.
					}
				}
				catch (InterruptedException e){
					Miscellaneous.logEvent("Waiting for process failed: " + Miscellaneous.getStackTraceAsString(e), 4);
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				}
			
				// Failed attempts are spaced by 4 s. Twenty attempts therefore add up to 80 s of
				// pauses alone.
				if (readSuccess == false){
					try{
						Thread.sleep(4000);
					}
					catch(Exception e){
					}
				}
				i++;	//Increase loop counter		
			}
			
			//If we got here, we're having an exit code. So we should be able to check for success via checking exitValue().
			if (process != null && process.exitValue() == 0 && temperature != null && humidity != null){
				Miscellaneous.logEvent("Sensor " + sensorName + " in room " + this.getRoom().getName() + " said " + String.valueOf(temperature) + "°C and " + String.valueOf(humidity) + "%", 3);
				ArrayList<String> resultsList = new ArrayList<String>();
				String[] returnArray = new String[4]; 
				// Index layout matches the fields that readViaNetwork returns from the split
				// response.
				returnArray[0] = "0";				//Return value (always zero for local access)
				returnArray[1] = "0815";			//Response string (not used for local access)
				returnArray[2] = String.valueOf(temperature); 			//Temperature on Sensor
				returnArray[3] = String.valueOf(humidity); 			//Humidity on Sensor
				return returnArray;
			}
		}
		catch (IOException e){
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
		Miscellaneous.logEvent("Error reading sensor. Attempts: " + String.valueOf(i - 1), 1);
		return null;
	}

	
	protected String[] readViaNetwork(){
		String serverResponse;
		String relevantPart;
		String[] values;
		ArrayList<String> resultsList = null;
		
		Miscellaneous.logEvent("Reading temperature/humidity sensor " + sensorName + " on tcp socket " + sensorPinOrAddress + "...", 4);
	  	serverResponse = Miscellaneous.downloadWebpage("http://" + this.getSensorPin());
		if (!serverResponse.contains("error")) {
			relevantPart = cutMachineDataFromWebpage(serverResponse);
			values = relevantPart.split(";");
	
			//Authenticate response
			if (authenticateMessage(relevantPart))
				return values;
			else
				Miscellaneous.logEvent("Message from " + sensorPinOrAddress + " could not be authenticated. It will be dropped.", 2);
		}
		return null;
	}

	/**
	 * The room and node ids are bound directly, so both must be set. On success the generated key
	 * becomes this sensor's id and clients are flagged about the change.
	 */
	@Override
	public boolean create() {
		//Writes this sensor with all required initial settings to DB
		//Room must already exist!
		String query = "INSERT INTO sensors (sensors.name, sensors.roomid, sensors.responsiblenode, sensors.sensortype, sensors.frequency, sensors.pin) VALUES (?, ?, ?, ?, ?, ?)";
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		try {
			PreparedStatement preparedStmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			preparedStmt.setString(1, getSensorName()); 
			preparedStmt.setLong(2, getRoom().getId()); 
			preparedStmt.setLong(3, getNode().getId());

			preparedStmt.setInt(4, getSensorTypeInt());
			preparedStmt.setInt(5, getFrequency()); 

			preparedStmt.setString(6, getSensorPin()); 
		    preparedStmt.executeUpdate();
		    
            ResultSet rs = preparedStmt.getGeneratedKeys();
            if (rs.next()){	//Insert worked, get new item ID back
            	// The generated key is read as an int.
            	setId(rs.getInt(1));	//Set ID which was assigned to this instance in the DB 
            	Miscellaneous.logEvent("INSERT-ID: " + String.valueOf(getId()), 5);
            	Miscellaneous.logEvent("Inserting new sensor succeeded", 2);
            	ClientHandler.setChangeBit(true); 
            	return true;
            }
            else{
            	String error = "Inserting new sensor failed.";
		    	Miscellaneous.logEvent(error, 1);
		    	ClientHandler.getInstance().setLastError(error);     
            }
		}
		catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}		
		return false;
	}

	/**
	 * Always reports failure for this sensor type.
	 */
	@Override
	public boolean change() {
		return false;
	}

	/**
	 * Always reports failure for this sensor type.
	 */
	@Override
	public boolean delete() {
		return false;
	}
	
}
