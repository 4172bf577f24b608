/*
 * Loads, stores, switches and deletes home-control devices kept in a devices table joined to
 * rooms, using prepared statements on the shared DatabaseHandler connection. Static factories read
 * a device's comma-separated capability list and build a DeviceS20HC when it contains
 * carrierTypeOrviboS20, else a plain Device. getAllDevices answers from the room cache, from the
 * static deviceCache, or from the database, and invalidateCache clears deviceCache so the next
 * room-less call reads again. The public switchDevice retries the private one up to
 * Settings.switchAttempts times. Each attempt may start a relay thread that adds results to
 * relayCommandReturnCodes while a local send or irsend process runs. A success from either side
 * sets the state, may persist it and raises the ClientHandler change bit.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.CommonInterface;
import com.evlevia.homecontrol.common.DeviceTemplate;
import com.evlevia.homecontrol.common.Diverse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class Device extends DeviceTemplate implements GenericInterface, CommonInterface
{
	/**
	 * Milliseconds that waitFor allows the local switch process to finish.
	 */
	protected static final int executionTimeout = 3000;
	/**
	 * Filled only by getAllDevices(null). While it is non-null, getById searches this list alone
	 * and returns null on a miss instead of reading the database.
	 */
	protected static ArrayList<Device> deviceCache = null;
	/**
	 * Holds the relay results for one switch attempt. The private switchDevice installs a new list
	 * at the start of each attempt and hands it to the relay service.
	 */
	protected ArrayList<Boolean> relayCommandReturnCodes;
	
	/**
	 * Leaves id, room and capabilities unset; getAllDevices and getByNetworkString fill them in
	 * afterwards.
	 */
	public Device()
	{
		
	}
	
	/**
	 * Expects room name at index 0 and device name at index 1. It throws only when readFromDB
	 * reports a query failure. A name pair with no matching row still succeeds and leaves the
	 * defaults in place.
	 */
	public Device(String[] deviceParameters) throws Exception
	{
		String room = deviceParameters[0];
		String device = deviceParameters[1];
		
		if (!readFromDB(room, device))
		{
			throw new Exception("Error reading device from parameters: " + deviceParameters.toString());
		}
	}
	
	/**
	 * Reads the device once as a plain Device to learn its capabilities. For an S20 device it
	 * reads the same row again by id through DeviceS20HC. Any exception is logged and null is
	 * returned.
	 */
	public static Device getByLocationCode(String[] deviceParameters)
	{
		Device d = null;
		
		try
		{
			Device tempDev = new Device(deviceParameters);
			
			if (!tempDev.getCarrierTypeCapabilities().contains(carrierTypeOrviboS20))
				d = tempDev;
			else
				d = new DeviceS20HC(tempDev.getId());
		}
		catch (Exception e)
		{
			Miscellaneous.logEvent("Error reading device: " + Miscellaneous.getStackTraceAsString(e), 3);
		}
		
		return d;
	}
	
	/**
	 * Without a cache, only the capability column is read first, and then the matching class loads
	 * the full row by id. Any exception is logged and gives null. With a cache, this is a linear
	 * search by id.
	 */
	public static Device getById(long deviceId)
	{
		if (deviceCache == null)
		{
			Device d = null;
			
			try
			{
				// This temporary object only carries the id into getOnlyCarrierCapabilities.
				Device searchDevice = new Device();
				
				searchDevice.setId(deviceId);
				
				if (getOnlyCarrierCapabilities(searchDevice).contains(carrierTypeOrviboS20)) //TODO get car. capabilities from given id without creating intermediate obj.
					d = new DeviceS20HC(deviceId);
				else
					d = new Device(deviceId);
			}
			catch (Exception e)
			{
				Miscellaneous.logEvent("Error reading device: " + Miscellaneous.getStackTraceAsString(e), 3);
			}
			
			return d;
		}
		else
		{
			for (Iterator<Device> iterator = deviceCache.iterator(); iterator.hasNext();) 
			{
				Device d = iterator.next();
				
				if (d.getId() == deviceId)
					return d;
			}
		}
			
		return null;
	}
	
	/**
	 * The id must be set first because readFromDB() selects by getId(). Its boolean result is not
	 * used, so a missing row leaves the other fields unset.
	 */
	public Device(long deviceId)
	{
		setId(deviceId);
		
		readFromDB();
	}
	
	/**
	 * Three paths. A given room found in the room cache returns that room's list, matched by
	 * equals. Otherwise the join query runs, ordered by device name and filtered by room id when a
	 * room is given. SQLException from the query reaches the caller.
	 */
	public static ArrayList<Device> getAllDevices(Room room) throws SQLException
	{
		if (room != null)
		{
			if (Room.isDataCached(true))
			{
				Miscellaneous.logEvent("Searching room cache to get device list.", 5);
				
				for (Iterator<Room> iterator = Room.getAllRooms(true).iterator(); iterator.hasNext();) 
				{
					Room r = iterator.next();
					
					if (r.equals(room))
					{
						Miscellaneous.logEvent("Found match. Responding from room cache to get device list for " + room.getName() + ".", 5);
						
						return r.getDeviceList();
					}
				}
				
			}
		}
		
		// Once deviceCache is set, it is returned when no room is given. A room the room cache
		// did not answer is read from the database.
		if (deviceCache == null || room != null)
		{
			ArrayList<Device> resultList = new ArrayList<Device>();

			Connection conn = DatabaseHandler.getInstance().getConnection();
			
			PreparedStatement prep;
	
			String query = "SELECT devices.roomid, devices.name, devices.id, devices.carrierCapabilities, devices.housecode, devices.unitcode, devices.state, devices.protectedStatus, devices.macAddress, devices.ipAddress, rooms.id, rooms.name FROM devices INNER JOIN rooms ON devices.roomid = rooms.id";
	
			// The placeholder is added under the same condition that binds it below, so the
			// parameter count always matches the query.
			if (room != null)
				query += " WHERE rooms.id=?";
			
			query += " ORDER BY devices.name ASC";
	
			prep = conn.prepareStatement(query);
	
			if (room != null)
				prep.setLong(1, room.getId());
	
			Miscellaneous.logEvent(prep.toString(), 5);
			
			ResultSet res = prep.executeQuery();
			
			// Only the room-less query needs this list to map devices.roomid to Room objects. With
			// a room given, every device gets that room, so the loop over this null list is never
			// entered.
			ArrayList<Room> roomCache = null;
			
			if (room == null)
				roomCache = Room.getAllRooms(false);
			
			while (res.next())
			{
				// Capabilities are stored as a comma-separated integer string, so "1,3" becomes
				// [1, 3]. A non-numeric entry throws NumberFormatException, which is not caught in
				// this method.
				String[] capabilities = res.getString("devices.carrierCapabilities").split(",");
				
				ArrayList<Integer> capListInt = new ArrayList<Integer>();
				
				for (String s : capabilities)
				{
					capListInt.add(Integer.parseInt(s));
				}

				Device d;
				
				// S20 devices also get MAC and IP address. A resolution failure is swallowed and
				// leaves the IP unset.
				if (capListInt.contains(carrierTypeOrviboS20))
				{
					d = new DeviceS20HC();
					
					((DeviceS20HC)d).setMacAddress(res.getString("devices.macAddress"));
					try
					{
						if (res.getString("devices.ipAddress") != null)
							((DeviceS20HC)d).setIpAddress(InetAddress.getByName(res.getString("devices.ipAddress")));
					}
					catch (Exception e)
					{
						
					}
				}
				else
				{
					d = new Device();
				}
				
				// Only devices with carrierTypeRadio433 take house and unit codes from the row.
				if (capListInt.contains(carrierTypeRadio433))
				{
					d.setHouseCode(res.getString("housecode"));
					d.setUnitCode(res.getString("unitcode"));
				}
				
				if (room != null)
					d.setRoom(room);
				
				// Matches the row's devices.roomid against the cached rooms. With no match, the
				// room stays null.
				if (d.getRoom() == null)
				{
					for (Room r : roomCache)
					{
						long roomId = res.getLong("devices.roomid");
						
						if (r.getId() == roomId)
							d.setRoom(r);
					}
				}
				
				// The command list is read last, after name and id are already set on the device
				// it receives. A failure here is logged and the device is still added.
				try
				{
					d.setName(res.getString("devices.name"));
					
					d.setId(res.getLong("devices.id"));
					
					d.setCommandList(Command.readAllForADevice(d));
				}
				catch (Exception e)
				{
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				}

				// The device's own capability list is cleared and refilled, replacing whatever the
				// constructor put there.
				d.getCarrierTypeCapabilities().clear();

				for (String s : capabilities)
				{
					d.getCarrierTypeCapabilities().add(Integer.parseInt(s));
				}

				d.setState(Diverse.intToBool(res.getInt("state")));
				d.setProtectedStatus(Diverse.intToBool(res.getInt("protectedStatus")));

				resultList.add(d);
			}
			
			// Only the unfiltered result is stored, so deviceCache holds every device. A room's
			// list is returned directly without touching the cache.
			if (room == null)
				deviceCache = resultList;
			else
				return resultList;
			
		}
		else
		{
			Miscellaneous.logEvent("Using cache for Device.getAllDevices()", 5);
		}
		
		return deviceCache;
	}
	
	/**
	 * After this call, getAllDevices(null) and getById both go back to the database.
	 */
	public static void invalidateCache()
	{
		deviceCache = null;
	}
	
	/**
	 * Returns true at once when the state already matches and useForce is false. Otherwise it
	 * tries up to Settings.switchAttempts times and stops at the first success. An attempt
	 * succeeds when the local command exits 0 or any relay result is true. It returns false when
	 * all attempts fail, and also when switchAttempts is below 1.
	 */
	public boolean switchDevice(boolean desiredState, boolean useForce, boolean shouldCommandBeRelayed)
	{
		Miscellaneous.logEvent("Switching device. Name: " + getName() + ": desiredState: " + Miscellaneous.getStringForBoolean(desiredState) + ", currentState: " + Miscellaneous.getStringForBoolean(state), 3);
		
		// XOR is true only when the states differ. Desired true with state false gives true; both
		// true gives false. useForce bypasses the check.
		if ((desiredState ^ state) | useForce)
		{
			int i;
			
			for (i = 1; i <= Settings.switchAttempts; i++)
			{
				// The private overload returns true as soon as the local process exits 0, without
				// joining the relay thread. Only after a local failure does it wait for the relay
				// to end.
				boolean returnBoolean = switchDevice(String.valueOf(Diverse.boolToInt(desiredState)), shouldCommandBeRelayed, useForce);
				
				boolean oneRelayServerReportsTrue = false;
				
				// The relay thread may still be adding to the list, so both sides lock it.
				synchronized (relayCommandReturnCodes)
				{
					for (Boolean b : relayCommandReturnCodes) 
					{
						if (b)
						    oneRelayServerReportsTrue = true;
					}
				}
				
				// The relay service still refers to the list it was given; the field now points to
				// a fresh, empty one.
				relayCommandReturnCodes = new ArrayList<Boolean>();
				
				if (returnBoolean | oneRelayServerReportsTrue)
				{
					setState(desiredState);
					
					// Persisting is skipped only when serverRelay is on and shouldCommandBeRelayed
					// is false. With serverRelay off, the state is always saved.
					if (!(Settings.serverRelay) | shouldCommandBeRelayed)
					{
						saveState();
					}
					
					// Raised after every successful switch, just as create, change and delete
					// raise it.
					ClientHandler.setChangeBit(true);

					return true;
				}
				else
				{
					Miscellaneous.logEvent("Device " + getName() + " could not be switched " + Miscellaneous.getStringForBoolean(desiredState) + ". This was attempt " + String.valueOf(i) + " / " + String.valueOf(Settings.switchAttempts), 4);
				}
			}
		}
		else
		{
			Miscellaneous.logEvent("State " + String.valueOf(desiredState) + " already active for device ." + getName(), 3);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Runs one switch attempt. It starts the relay thread only when both Settings.serverRelay and
	 * shouldCommandBeRelayed are set. It then builds the command for the carrier type, waits a
	 * random delay and runs the process. True means exit code 0.
	 */
	private boolean switchDevice(String desiredStateString, boolean shouldCommandBeRelayed, boolean useForce)
	{
		relayCommandReturnCodes = new ArrayList<Boolean>();
		
		Thread rssThread = null;
		
		if (Settings.serverRelay && shouldCommandBeRelayed)
		{
			Miscellaneous.logEvent("Relaying switch for device " + getName(), 4);
			
			RelayServerService rss = RelayServerService.getInstance();
			
			// The parameters are set on the service before it is wrapped in a new thread, so that
			// thread works with this attempt's list and state string.
			rss.setTaskParameters(relayCommandReturnCodes, this, desiredStateString, true);

			rssThread = new Thread(rss);
			
			rssThread.setName("Thread-RelayServerService");

			rssThread.start();
		}
		else
		{
			Miscellaneous.logEvent("Not relaying switch for device " + getName(), 4);
		}

		String commandToBeExecuted = "";
		String[] commandArguments = null;
		
		// Radio is checked before infrared, so a device listing both is switched by radio.
		if (getCarrierTypeCapabilities().contains(carrierTypeRadio433))
		{
			Miscellaneous.logEvent("Switching carrierTypeRadio433 device: " + houseCode + " " + unitCode + " " + desiredStateString, 3);

			// As an argument array, each value reaches the program as one argument with no word
			// splitting. The joined string then serves only for logging. For example, house
			// "01101", unit "2" and state "1" run send 01101 2 1 under sudo.
			commandArguments = new String[] { "/usr/bin/sudo", "/usr/bin/send", String.valueOf(getHouseCode()), String.valueOf(getUnitCode()), desiredStateString };
			commandToBeExecuted = "/usr/bin/sudo /usr/bin/send " + getHouseCode() + " " + getUnitCode() + " " + desiredStateString;
		}
		else if (getCarrierTypeCapabilities().contains(carrierTypeInfrared))
		{
			Miscellaneous.logEvent("Switching carrierTypeInfrared device \"" + getName() + "\": " + desiredStateString, 3);
			
			//irsend SEND_ONCE StrongDeviceName KEY_POWER 
			
			commandToBeExecuted = "/usr/bin/irsend SEND_ONCE " + getName() + " ";
			
			String keyName;
			
			// Only "1" selects KEY_POWER; any other string, "0" included, selects KEY_POWER2. The
			// device name is used as the remote name for irsend.
			if (desiredStateString.equals("1"))
			{
				keyName = "KEY_POWER";
			}
			else
			{
				keyName = "KEY_POWER2";
			}
			
			commandToBeExecuted += keyName;
			commandArguments = new String[] { "/usr/bin/irsend", "SEND_ONCE", String.valueOf(getName()), keyName };
			
			Miscellaneous.logEvent("Command to be run: " + commandToBeExecuted, 2); //TODO sanitize command string for security (rm -rf, etc.)
		}
		
		// Sleeps a random 0 to switchRoomDelay milliseconds. With 500, that is anywhere from 0 to
		// 500 ms. An interruption just ends the pause.
		if (Settings.switchRoomDelay > 0)
		{
			try
			{
				Thread.sleep(Math.round(Math.random() * Settings.switchRoomDelay));
			}
			catch (Exception e)
			{
				
			}
		}
		
		String line = null;
		OutputStream stdin = null;
		InputStream stderr = null;
		InputStream stdout = null;

		try 
		{
			// Uses the argument array when one was built, otherwise the single command string.
			Process process = (commandArguments != null) ? Runtime.getRuntime().exec(commandArguments) : Runtime.getRuntime().exec(commandToBeExecuted);
			
			stdin = process.getOutputStream();
			stderr = process.getErrorStream();
			stdout = process.getInputStream();

			// Three fixed lines are written and stdin is closed, so a program reading its input
			// sees end of stream.
			line = "param1" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			line = "param2" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			line = "param3" + "\n";
			stdin.write(line.getBytes());
			stdin.flush();

			stdin.close();
				
			// Stdout is read to its end before stderr. readLine blocks until the process closes
			// that stream.
			BufferedReader brCleanUp =
					new BufferedReader(new InputStreamReader(stdout));
					
			while ((line = brCleanUp.readLine()) != null) 
			{
				Miscellaneous.logEvent("[Stdout] " + line, 4);
			}
			
			brCleanUp.close();
			
			brCleanUp =
				new BufferedReader(new InputStreamReader(stderr));
				
			// drain stderr without logging it
			while ((line = brCleanUp.readLine()) != null) 
			{
			}
			
			brCleanUp.close();

			try
			{
				// Waits at most executionTimeout, 3000 ms. The boolean result of waitFor is not
				// used.
				process.waitFor(executionTimeout, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				Miscellaneous.logEvent("Waiting for process failed:" + e.getMessage(), 3);
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
			
			Miscellaneous.logEvent("ReturnCode of local execution: " + String.valueOf(process.exitValue()) + ", command was " + commandToBeExecuted, 3);
			
			// Only exit code 0 counts. This return skips the relay join further down.
			if (process.exitValue() == 0)
				return true;	
		} 
		catch (IOException e) 
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			Miscellaneous.logEvent("Error executing local command: " + e.getMessage() + stderr, 1);
		}
		
		// Reached after a non-zero exit or an IOException. Joining lets the caller read the
		// relay's full result list.
		if (rssThread != null)
		{
			try 
			{
				// join() returns when that thread ends, also when it ended before this call.
				synchronized (rssThread)
				{
					Miscellaneous.logEvent("Waiting for finish of relay.", 4);
					rssThread.join();
					Miscellaneous.logEvent("Done waiting.", 4);
				}
			} 
			catch (InterruptedException e) 
			{
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
		}
		
		return false;
	}
	
	/**
	 * Writes only the state column for this id. Errors are logged but not passed on, and an id
	 * with no row changes nothing.
	 */
	public void saveState()
	{
		Miscellaneous.logEvent("Updating state of device " + getName() + " to " + String.valueOf(getState()), 4);
		
		try
		{
			String query = "UPDATE devices SET state=? WHERE id=?";

			PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
			
			preparedStmt.setInt(1, Diverse.boolToInt(getState()));
			preparedStmt.setLong(2, getId());
			
			Miscellaneous.logEvent(preparedStmt.toString(), 5);
			
			int rowsAffected = preparedStmt.executeUpdate();
			
			Miscellaneous.logEvent("Number of devices changed in DB: " + rowsAffected, 5);	
		}
		catch (SQLException e)
		{
			Miscellaneous.logEvent("Error saving device state to database: " + Miscellaneous.getStackTraceAsString(e), 1);
		}
	}
	
	@Override
	public String toString()
	{
		// Requires a room to be set, since its name is read directly.
		return this.getName() + " in room " + this.getRoom().getName() + ", current state: " + String.valueOf(this.getState()) + ", " + ("capabilities: ") + getCarrierTypeCapabilitiesAsString();
	}
	
	/**
	 * Refuses with false when the house/unit pair is already in use. Otherwise it inserts the row
	 * and takes the new id from the generated key. Any exception is logged, stored as the client's
	 * last error, and gives false.
	 */
	@Override
	public boolean create()
	{	
		if (!isCodeCombinationAvailable())
			return false;
		
		try
		{
		  String query = "INSERT INTO devices (roomid, name, carrierCapabilities, housecode, unitcode, state, protectedStatus) VALUES (?, ?, ?, ?, ?, ?, ?)";
		  PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
		  
		  preparedStmt.setLong(1, getRoom().getId());
		  preparedStmt.setString(2, this.getName());
		  
		  //TODO make this a little more relational database-ish...
		  
		  String write = "";

		  for (int i : this.getCarrierTypeCapabilities())
		  {
				write += String.valueOf(i) + ",";
		  }
		  
		  // Drops the trailing comma, so [1, 3] builds "1,3," and becomes "1,3". An empty list
		  // makes substring throw, which the catch turns into false.
		  write =  write.substring(0, write.length() - 1);
		  
		  preparedStmt.setString(3, write);
		  preparedStmt.setString(4, this.getHouseCode());
		  preparedStmt.setString(5, this.getUnitCode());
		  preparedStmt.setInt(6, Diverse.boolToInt(getState()));
		  preparedStmt.setInt(7, Diverse.boolToInt(isProtectedStatus()));
		
		  Miscellaneous.logEvent(preparedStmt.toString(), 5);
	
		  long numAffectedRows = preparedStmt.executeUpdate();
		  
		  Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
		  
		  ResultSet rs = preparedStmt.getGeneratedKeys();
		  
		  // Success requires a generated key. Its value replaces the object's id.
		  if (rs.next())
	      {
			  this.setId(rs.getInt(1));
			  
			  Miscellaneous.logEvent("INSERT-ID: " + String.valueOf(this.getId()), 5);

			  ClientHandler.setChangeBit(true);
			  
			  return true;
	      }
		}
		catch (Exception e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}

	/**
	 * Updates room, capabilities, codes and state by id; name and protectedStatus are not written.
	 * True only when executeUpdate reports at least one row.
	 */
	@Override
	public boolean change()
	{
		try
		{
		  String query = "UPDATE devices SET roomid=?, carrierCapabilities=?, housecode=?, unitcode=?, state=? WHERE id=?";
		  PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
		  
		  preparedStmt.setLong(1, this.getRoom().getId());
		  
		  String write = "";

		  for (int i : this.getCarrierTypeCapabilities())
		  {
				write += String.valueOf(i) + ",";
		  }
		  
		  write =  write.substring(0, write.length() - 1);
		  
		  preparedStmt.setString(2, write);
		  preparedStmt.setString(3, this.getHouseCode());
		  preparedStmt.setString(4, this.getUnitCode());
		  preparedStmt.setInt(5, Diverse.boolToInt(state));
		  
		  preparedStmt.setLong(6, this.getId());
		
		  Miscellaneous.logEvent(preparedStmt.toString(), 5);
		  
		  long numAffectedRows = preparedStmt.executeUpdate();

		  Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
		
		  if (numAffectedRows > 0)
		  {
			  ClientHandler.setChangeBit(true);
		  
			  return true;
		  }
		}
		catch (Exception e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Like change(), but also writes the name, so a renamed device keeps its id.
	 */
	public boolean change(String oldDeviceCoordinates)
	{
		try
		{
		  String query = "UPDATE devices SET roomid=?, name=?, carrierCapabilities=?, housecode=?, unitcode=?, state=? WHERE id=?";
		  PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
		  
		  preparedStmt.setLong(1, this.getRoom().getId());
		  preparedStmt.setString(2, this.getName());
		  
		  String write = "";

		  for (int i : this.getCarrierTypeCapabilities())
		  {
				write += String.valueOf(i) + ",";
		  }
		  
		  write =  write.substring(0, write.length() - 1);
		  
		  preparedStmt.setString(3, write);
		  preparedStmt.setString(4, this.getHouseCode());
		  preparedStmt.setString(5, this.getUnitCode());
		  preparedStmt.setInt(6, Diverse.boolToInt(getState()));
		  
		  preparedStmt.setLong(7, this.getId());
		
		  Miscellaneous.logEvent(preparedStmt.toString(), 5);
	
		  long numAffectedRows = preparedStmt.executeUpdate();
		  
		  Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
		
		  if (numAffectedRows > 0)
		  {
			  ClientHandler.setChangeBit(true);
		  
			  return true;
		  }
		}
		catch (Exception e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}

	/**
	 * Deletes by room id and name rather than by id. If nothing matched, it sets a not-found last
	 * error and returns false.
	 */
	@Override
	public boolean delete()
	{
		try
		{
		  String query = "DELETE FROM devices WHERE roomid=? AND name=?";
		  
		  Miscellaneous.logEvent(query, 5);
		  
		  PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
		  preparedStmt.setLong(1, this.getRoom().getId());
		  preparedStmt.setString(2, this.getName());

		  long numAffectedRows = preparedStmt.executeUpdate();
		  
		  Miscellaneous.logEvent("AMOUNT OF DELETED ROWS: " + numAffectedRows, 5);
		  
		  if (numAffectedRows > 0)
		  {
			  ClientHandler.setChangeBit(true);
		  
			  return true;
		  }
		  else
		  {
			  ClientHandler.getInstance().setLastError("Device " + this.getName() + " could not be deleted because it could not be found.");
		  }
		}
		catch (Exception e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Matches by device name and room name. Each matching row overwrites the fields, so the last
	 * one wins. The room is rebuilt from its name only, and protectedStatus is not read. True even
	 * when no row matched; only SQLException gives false.
	 */
	public boolean readFromDB(String room, String device)
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		try
		{
			String query = "SELECT devices.id, devices.carrierCapabilities, devices.name, devices.housecode, devices.unitcode, devices.state, rooms.id, rooms.name FROM devices INNER JOIN rooms ON devices.roomid = rooms.id WHERE devices.name=? AND rooms.name=?";

			PreparedStatement prep = conn.prepareStatement(query);

			prep.setString(1, device);
			prep.setString(2, room);

			ResultSet res = prep.executeQuery();

			while (res.next())
			{
				this.setId(res.getLong("devices.id"));
				
				this.setRoom(new Room(res.getString("rooms.name")));

				try
				{
					this.setName(res.getString("devices.name"));
				}
				catch (Exception e)
				{
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				}
				
				String[] capabilities = res.getString("devices.carrierCapabilities").split(",");

				this.getCarrierTypeCapabilities().clear();

				for (String s : capabilities)
				{
					this.getCarrierTypeCapabilities().add(Integer.parseInt(s));
				}

				this.setHouseCode(res.getString("housecode"));
				this.setUnitCode(res.getString("unitcode"));
				this.setState(Diverse.intToBool(res.getInt("state")));

				Miscellaneous.logEvent(this.getClass().getName() + ": " + getName() + ", State " + state, 2);
			}
			
			this.setCommandList(Command.readAllForADevice(this));
			
			return true;
		}
		catch (SQLException e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Set by both readFromDB variants and getAllDevices from Command.readAllForADevice.
	 */
	protected ArrayList<Command> commandList;
	
	public ArrayList<Command> getCommandList() 
	{
		return commandList;
	}

	public void setCommandList(ArrayList<Command> list) 
	{
		commandList = list;
	}

	/**
	 * Same mapping as the name-based variant but keyed on getId(), and it also reads
	 * protectedStatus. An unknown id returns true with fields unchanged, apart from the command
	 * list being reloaded.
	 */
	@Override
	public boolean readFromDB()
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		try
		{
			String query = "SELECT devices.id, devices.carrierCapabilities, devices.name, devices.housecode, devices.unitcode, devices.state, devices.protectedStatus, rooms.id, rooms.name FROM devices INNER JOIN rooms ON devices.roomid = rooms.id WHERE devices.id=?";

			PreparedStatement prepSt = conn.prepareStatement(query);

			prepSt.setLong(1, this.getId());
			
			Miscellaneous.logEvent(prepSt.toString(), 5);
			
			ResultSet res = prepSt.executeQuery();
			
			while (res.next())
			{
				this.setRoom(new Room(res.getString("rooms.name")));

				try
				{
					this.setName(res.getString("devices.name"));
				}
				catch (Exception e)
				{
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				}
				
				String[] capabilities = res.getString("devices.carrierCapabilities").split(",");

				this.getCarrierTypeCapabilities().clear();

				for (String s : capabilities)
				{
					this.getCarrierTypeCapabilities().add(Integer.parseInt(s));
				}

				this.setHouseCode(res.getString("housecode"));
				this.setUnitCode(res.getString("unitcode"));
				this.setState(Diverse.intToBool(res.getInt("state")));
				this.setProtectedStatus(Diverse.intToBool(res.getInt("protectedStatus")));
			}
			
			this.setCommandList(Command.readAllForADevice(this));
			
			return true;
		}
		catch (SQLException e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return false;
	}

	/**
	 * Returns {houseCode, unitCode} for the first free pair, or null on a query error. Rows with
	 * empty codes are left out by the query.
	 */
	public static String[] suggestRadioCode()
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		try
		{
			Statement st = conn.createStatement();

			String query = "SELECT devices.housecode, devices.unitcode FROM devices WHERE devices.housecode != \"\" AND devices.unitcode != \"\" ORDER BY devices.housecode, devices.unitcode ASC";

			ResultSet res = st.executeQuery(query);

			ArrayList<String> codeList = new ArrayList<String>();
			ArrayList<String> houseCodeList = new ArrayList<String>();
			
			while (res.next())
			{
				// Pairs are kept as "house,unit" strings such as "01101,2", so membership is a
				// plain string lookup.
				codeList.add(res.getString("devices.housecode") + "," + res.getString("devices.unitcode"));
			
				// First-seen order follows the ORDER BY, so the last entry is the highest house
				// code in that sort.
				if (!houseCodeList.contains(res.getString("devices.housecode")))
					houseCodeList.add(res.getString("devices.housecode"));
			}
			
			//check all houseCodes with an unitCode < 6 first
			for (String houseCode : houseCodeList)
			{
				// For house "01101" with units 1 and 2 taken, this returns {"01101", "3"},
				// provided maximumUnitCodesPerHouseCode is at least 3.
				for (int unitCode = 1; unitCode <= maximumUnitCodesPerHouseCode; unitCode++)
				{
					if (!codeList.contains(houseCode + "," + String.valueOf(unitCode)))
						return new String[]{houseCode, String.valueOf(unitCode)};
				}
			}
			
			//take the last houseCode of the list and increment its value. then take the newHouseCode + unitCode 1 for the suggestion
			
			// Without any house code yet, the count starts over at "00000".
			String lastHouseCode = houseCodeList.isEmpty() ? "11111" : houseCodeList.get(houseCodeList.size() - 1);
			
			while(true)
			{
				// Codes are read as 5-bit binary. "01101" parses to 13, becomes 14, and prints as
				// "1110", which is padded to "01110". "11111" gives 32, which wraps to 0.
				int nextHouseCode = Integer.parseInt(lastHouseCode, 2);
				nextHouseCode++;

				if (nextHouseCode > 31) //set to zero if it's out of range for 5 bits
					nextHouseCode = 0;
				
				String nextHouseCodeString = Integer.toBinaryString(nextHouseCode);
				
				while (nextHouseCodeString.length() < 5)
				{
					nextHouseCodeString = "0" + nextHouseCodeString;
				}

				//check all unit codes for this new one
				for (int unitCode = 1; unitCode <= maximumUnitCodesPerHouseCode; unitCode++)
				{
					if (!codeList.contains(nextHouseCodeString + "," + String.valueOf(unitCode)))
						return new String[]{nextHouseCodeString, String.valueOf(unitCode)};
				}

				// When every unit code of this house code is taken, the search goes on from it.
				lastHouseCode = nextHouseCodeString;
			}
		}
		catch (SQLException e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * False when any row already has this house/unit pair; the occupying device is loaded to name
	 * it in the error. A query error is logged and still yields true.
	 */
	public boolean isCodeCombinationAvailable()
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		try
		{
			String query = "SELECT devices.id FROM devices WHERE devices.housecode=? AND devices.unitcode=?";
			
			PreparedStatement prepStatement = conn.prepareStatement(query);

			prepStatement.setString(1, this.getHouseCode());
			prepStatement.setString(2, this.getUnitCode());
			
			Miscellaneous.logEvent(prepStatement.toString(), 5);

			ResultSet res = prepStatement.executeQuery();

			if (res.next())
			{
				Device occupyingDevice = new Device(res.getLong("devices.id"));

				String error = "House code/device code combination is already in use by device " + occupyingDevice.getRoom().getName() + "." + occupyingDevice.getName();
				
				Miscellaneous.logEvent(error, 2);
				
				ClientHandler.getInstance().setLastError(error);

				return false;
			}
		}
		catch (SQLException e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}

		return true;
	}
	
	/**
	 * Uses only d's id. Returns an empty list when no row matches and null on a query error.
	 */
	public static ArrayList<Integer> getOnlyCarrierCapabilities(Device d) //TODO get car. capabilities from given id without creating intermediate obj in DeviceS20HC() and Device()
	{
		ArrayList<Integer> returnList = new ArrayList<Integer>();
		Connection conn = DatabaseHandler.getInstance().getConnection();
		
		try
		{
			String sqlCommand = "SELECT devices.carrierCapabilities FROM devices WHERE devices.id=?";

			PreparedStatement prep = conn.prepareStatement(sqlCommand);
			
			prep.setLong(1, d.getId());

			ResultSet res = prep.executeQuery();
			
			if (res.next())
			{
				String[] capabilities = res.getString("devices.carrierCapabilities").split(",");
				
				returnList.clear();
				
				for (String s : capabilities)
				{
					returnList.add(Integer.parseInt(s));
				}
			}
		}
		catch (SQLException e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
			
			return null;
		}		
		
		return returnList;
	}
	
	public static void setDeviceCacheInvalid(boolean b)
	{
		
	}
	
	/**
	 * Splits on ";di", takes the field at deviceCapabilityIndex and splits it on ";dc". Each entry
	 * overwrites the choice, so only the last capability decides the class. fromNetworkString then
	 * fills the fields, and S20 devices also load additional properties.
	 */
	public static DeviceTemplate getByNetworkString(String networkString)
	{
		DeviceTemplate returnDevice = null;
		
		try
		{
			String[] parameters = networkString.split(";di");
			
			String[] caps = parameters[deviceCapabilityIndex].split(";dc");
			
			for (String cap : caps)
			{
				if (Integer.parseInt(cap) == carrierTypeOrviboS20)
				{
					returnDevice = new DeviceS20HC();
				}
				else
				{
					returnDevice = new Device();
				}
			}
		}
		catch (Exception e)
		{
			Miscellaneous.logEvent("Exception in DeviceTemplate->getByNetworkString():", 1);
			e.printStackTrace();
		}
		
		returnDevice.fromNetworkString(networkString);
		
		if (returnDevice instanceof DeviceS20HC)
			((DeviceS20HC) returnDevice).loadAdditionalProperties();
		
		return returnDevice;
	}
}
