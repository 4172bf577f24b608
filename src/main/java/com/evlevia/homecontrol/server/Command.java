/*
 * Stores command rows in the commands table through the shared connection of DatabaseHandler, and
 * runs commands on request. Each successful create, change or delete sets the change bit of
 * ClientHandler, and SQL errors are passed to ClientHandler as its last error. readFromDB fills a
 * command by id, or by name and parent device. execute picks the action from the command type:
 * power commands call switchDevice on the parent Device, and infrared commands of the other type
 * run irsend. The irsend run can start a relay thread that fills a list, which sendIRsignal then
 * combines with the local result.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.CommandTemplate;
import com.evlevia.homecontrol.common.DeviceTemplate;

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

/**
 * Class which represents a command which the devices take in counterpart to the device switching states.
 */
public class Command extends CommandTemplate implements GenericInterface {

    
    /**
     * Constructor based on parent device.
     * @param deviceParent
     */
    public Command(DeviceTemplate deviceParent) {
        super(deviceParent);
    }
    
    /**
     * Constructor based on name of the command and its parent device.
     * 
     * @param deviceParent  Parent device of this command.
     * @param commandName   Name of this command.
     */
    public  Command(Device deviceParent, String commandName){
        super(deviceParent, commandName);
    }
    
    /**
     * Constructor based on command id.
     * Calls readFromDB().
     * 
     * @param id Command id.
     */
    public Command(long id) {
        // The id is set before readFromDB runs so that readFromDB selects by id; an id of 0 or
        // less would make it look up by name and device instead, and neither is set yet.
        this.setId(id);
        readFromDB();
    }

    /**
     * Default constructor.
     * Used to get a new instance.
     */
    public Command() {
        super();
    }
    
    /**
     * The daemon reads the device from its own database; a client program asks its server.
     */
    @Override
    protected DeviceTemplate resolveDevice(String[] location) {
        // When a database connection exists, the device is looked up locally by its location code;
        // otherwise the parent class resolves it.
        if (DatabaseHandler.getInstance().isConnectedToDatabase()) {
            return Device.getByLocationCode(location);
        }
        return super.resolveDevice(location);
    }

    /**
     * Inserts this command as a new row and, on success, copies the generated key into the id of
     * this object.
     */
    public boolean create() {
        Miscellaneous.logEvent("Creating command: " + this.toString(), 3);
        try {
            String query = "INSERT INTO commands (deviceId,	name, carrierType, signalName, commandType) VALUES (?, ?, ?, ?, ?)";
            Miscellaneous.logEvent(query, 5);
            // RETURN_GENERATED_KEYS is needed so that getGeneratedKeys below can return the id the
            // database assigned.
            PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            // Without a parent device this throws, which is caught here and reported as a failed
            // create.
            preparedStmt.setLong(1, getDevice().getId());
            preparedStmt.setString(2, getName());
            preparedStmt.setInt(3, getCarrierType());
            preparedStmt.setString(4, getSignalName());
            preparedStmt.setInt(5, getCommandType());
            long numAffectedRows = preparedStmt.executeUpdate ();
            Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
            ResultSet rs = preparedStmt.getGeneratedKeys();
            // Success depends on a generated key being returned, not on the affected-row count
            // logged above.
            if (rs.next()) {
                setId(rs.getInt(1));
                Miscellaneous.logEvent("INSERT-ID: " + String.valueOf(this.getId()), 5);
                Miscellaneous.logEvent("Successfully created command: " + this.toString(), 3);
                // Every successful write in this class sets this static change bit.
                ClientHandler.setChangeBit(true);
                return true;
           }
        } catch (Exception e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            // The exception message is kept as the last error of the client handler, so callers
            // that only see false can still report why it failed.
            ClientHandler.getInstance().setLastError(e.getMessage());
        }
        Miscellaneous.logEvent("Failed to create command: " + this.toString(), 1);
        return false;
    }



    /**
     * Overwrites the row whose id equals the id of this object with its current device, name,
     * carrier type, signal name and command type.
     */
    public boolean change() {
        Miscellaneous.logEvent("Changing command: " + this.toString(), 4);
        try {
            String query = "UPDATE commands SET deviceId=?, name=?, carrierType=?, signalName=?, commandType=? WHERE id=?";
            Miscellaneous.logEvent(query, 5);
            PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
            preparedStmt.setLong(1, getDevice().getId());
            preparedStmt.setString(2, this.getName());
            preparedStmt.setInt(3, this.getCarrierType());
            preparedStmt.setString(4, this.getSignalName());
            preparedStmt.setInt(5, this.getCommandType());
            preparedStmt.setLong(6, this.getId());
            long numAffectedRows = preparedStmt.executeUpdate ();
            Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
            // A count of zero means no row has this id. For example, a command that was never
            // created still has id 0 and gets false without any last error being set.
            if(numAffectedRows > 0){
               
                Miscellaneous.logEvent("Successfully changed command: " + this.toString(), 3);
                ClientHandler.setChangeBit(true);
                return true;
            }
        } catch (Exception e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
        }
        Miscellaneous.logEvent("Failed to change command: " + this.toString(), 1);
        return false;
    }

    /**
     * Finds the row to update from old coordinates rather than from the id of this object, so a
     * command can be renamed or moved to another device. For example, "a.b.c" splits on dots into
     * the device location {"a","b"} and the command name "c".
     */
    public boolean change(String oldCommandCoordinates) {

        String[] oldCoordinates = oldCommandCoordinates.split("\\.");
        Command oldCommand;
        try {
            Device d = Device.getByLocationCode(new String[]{ oldCoordinates[0], oldCoordinates[1] });
            // Devices that support the Orvibo S20 carrier type are loaded again as DeviceS20HC by
            // their id before the old command is built.
            if(d.getCarrierTypeCapabilities().contains(DeviceTemplate.carrierTypeOrviboS20)){
                d = new DeviceS20HC(d.getId());
            }
            oldCommand = new Command(d, oldCoordinates[2]);
        } catch (Exception e) {
            Miscellaneous.logEvent("Error reading existing device for change reference: " + e.getMessage(), 1);
            e.printStackTrace();
            return false;
        }

        Miscellaneous.logEvent("Changing command: " + this.toString(), 3);
        try {
            String query = "UPDATE commands SET deviceId=?, name=?, carrierType=?, signalName=?, commandType=? WHERE id=?";
            PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
            preparedStmt.setLong(1, getDevice().getId());
            preparedStmt.setString(2, this.getName());
            preparedStmt.setInt(3, this.getCarrierType());
            preparedStmt.setString(4, this.getSignalName());
            preparedStmt.setInt(5, this.getCommandType());
            // The WHERE clause uses the id of the old command, so the row found by the old
            // coordinates takes on every field of this object.
            preparedStmt.setLong(6, oldCommand.getId());
            
            Miscellaneous.logEvent(preparedStmt.toString(), 5);
            long numAffectedRows = preparedStmt.executeUpdate ();
            Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
            if(numAffectedRows > 0){
                Miscellaneous.logEvent("Successfully changed command: " + this.toString(), 3);
                ClientHandler.setChangeBit(true);
                return true;
            }
        } catch (Exception e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
        }
        Miscellaneous.logEvent("Failed to change command: " + this.toString(), 1);
        return false;
    }

    /**
     * Deletes by the id of this object. Zero deleted rows returns false without setting the last
     * error.
     */
    public boolean delete() {
        try {
            String query = "DELETE FROM commands WHERE id=?";
            PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
            preparedStmt.setLong(1, this.getId());
            Miscellaneous.logEvent(preparedStmt.toString(), 5);
            long amount = preparedStmt.executeUpdate();
            Miscellaneous.logEvent("AMOUNT OF DELETED ROWS: " + amount, 5);
            if(amount > 0){
                ClientHandler.setChangeBit(true);
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
            return false;
        }
    }

    /**
     * The separator here is ";", not the "." used by change(String). For example, "a;b;c"
     * addresses command "c" on the device at location {"a","b"}.
     */
    public boolean delete(String oldCommandCoordinates) {
        
        String[] oldCoordinates;
        oldCoordinates = oldCommandCoordinates.split(";");
        Command oldCommand;
        try {
            Device d = Device.getByLocationCode(new String[]{ oldCoordinates[0], oldCoordinates[1] });
            oldCommand = new Command(d, oldCoordinates[2]);
        } catch (Exception e) {
            String error = "Error reading existing device for delete reference: " + e.getMessage(); 
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(error);
            return false;
        }

        try {
            String query = "DELETE FROM commands WHERE id=?";
            Miscellaneous.logEvent(query + ", id: " + String.valueOf(this.getId()), 5);
            PreparedStatement preparedStmt = DatabaseHandler.getInstance().conn.prepareStatement(query);
            // The deleted row is the one with the id of the old command, not the id of this
            // object.
            preparedStmt.setLong(1, oldCommand.getId());
            long amount = preparedStmt.executeUpdate();
            Miscellaneous.logEvent("AMOUNT OF DELETED ROWS: " + amount, 5);
            // No matching row yields false, and the change bit stays unset.
            if(amount <= 0) {
                return false;
            } else {
                ClientHandler.setChangeBit(true);
                return true;
            }
        } catch(Exception e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
            return false;
        }
    }

    /**
     * Has two modes. With an id above 0 it reads by id and fills the name as well; otherwise it
     * matches both name and device id and fills in the id.
     */
    public boolean readFromDB() {
        Connection conn = DatabaseHandler.getInstance().getConnection();
        Statement st;
        try {
            st = conn.createStatement();
            ResultSet res;
            String statement;
            if(this.getId()>0){
                statement = "SELECT * FROM commands WHERE id=" + String.valueOf(this.getId());
                res = st.executeQuery(statement);
                if(res.next()){
                    this.setSignalName(res.getString("commands.signalName"));
                    this.setName(res.getString("commands.name"));
                    this.setCarrierType(res.getInt("commands.carrierType"));
                    Miscellaneous.logEvent("Device: "+this.getName()+", State ", 3);
                    this.setCommandType(res.getInt("commands.commandType"));
                    // A parent device already set is kept; a new Device is loaded from the
                    // deviceId column only when none is set.
                    if(device == null){
                        this.setDevice(new Device(res.getLong("deviceId")));
                    }
                    return true;
                } else {
                    String error = "No command found by that criteria.";
                    Miscellaneous.logEvent(error, 3);
                    ClientHandler.getInstance().setLastError(error);
                    return false;
                }
            } else {
                // This mode needs a parent device. Without one, getDevice().getId() throws a
                // NullPointerException, which is not a SQLException and so leaves this method.
                statement = "SELECT * FROM commands WHERE commands.name=? AND commands.deviceId=?";
                Miscellaneous.logEvent(statement, 5);
                PreparedStatement prepSt = conn.prepareStatement(statement);
                prepSt.setString(1, this.getName());
                prepSt.setLong(2, this.getDevice().getId());
                res = prepSt.executeQuery();
                // Only the first matching row is used, and the name of this object is left as it
                // is.
                if(res.next()){
                    this.setId(res.getLong("commands.id"));
                    this.setSignalName(res.getString("commands.signalName"));
                    this.setCarrierType(res.getInt("commands.carrierType"));
                    Miscellaneous.logEvent("Device: "+this.getName()+", State ", 4);
                    this.setCommandType(res.getInt("commands.commandType"));
                    return true;
                } else {
                    String error = "No command found by that criteria.";
                    Miscellaneous.logEvent(error, 3);
                    ClientHandler.getInstance().setLastError(error);
                    return false;
                }
            }
        } catch (SQLException e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
            return false;
        }
    }
    
    /**
     * Returns list of commands for a given device.
     * 
     * @param device  The device for which the commands will be read.
     * @return ArrayList<Command> List of commands for the given device.
     */
    public static ArrayList<Command> readAllForADevice(Device device) {
        // Builds one Command per row for the device and returns an empty list when there are none.
        // On a SQLException it returns null, so callers must handle both results.
        try{
            ArrayList<Command> returnList = new ArrayList<Command>();
            Connection conn = DatabaseHandler.getInstance().getConnection();
            Statement st;
            ResultSet res;
            st = conn.createStatement();
            res = st.executeQuery("SELECT * FROM commands WHERE commands.deviceId=" + device.getId());
            while(res.next()){
                Command c = new Command();
                // Every command in the list shares the given device object; no Device is loaded
                // again per row.
                c.setDevice(device);
                c.setId(res.getLong("commands.id"));
                c.setName(res.getString("commands.name"));
                c.setSignalName(res.getString("commands.signalName"));
                c.setCarrierType(res.getInt("commands.carrierType"));
                c.setCommandType(res.getInt("commands.commandType"));
                returnList.add(c);
            }
            return returnList;
        } catch (SQLException e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
            return null;
        }
    }

    protected boolean powerOn (boolean useForce, boolean relayCommand) {
        // The parent must be a server Device for this cast; force and relay flags pass straight to
        // switchDevice with the state true.
        return ((Device)getDevice()).switchDevice(true, useForce, relayCommand);
    }

    protected boolean powerOff (boolean useForce, boolean relayCommand) {
        // Same as powerOn, with the state false.
        return ((Device)getDevice()).switchDevice(false, useForce, relayCommand);
    }

    /**
     * Executes a command of the "other" type depending on its carrier type.
     * Only IR signals are supported.
     */
    protected boolean doOther (boolean relayCommand) {
        
    		switch (getCarrierType()) {
    		
    		// Radio 433 commands of this type are not carried out here and report failure, as do
    		// unknown carrier types.
    		case DeviceTemplate.carrierTypeRadio433:
    			return false;
			case DeviceTemplate.carrierTypeInfrared:
				return sendIRsignal(relayCommand);
    		default:
    			return false;
    			
    		}
    
    }

    /**
     * Sends the IR signal locally and, if requested, via the relay servers.
     * 
     * @return true if the local command or at least one relay server succeeded.
     */
    protected boolean sendIRsignal (boolean relayCommand) {
        // The relay thread started in executeIRsend fills this list. The overall result is true
        // when either the local send or any relay entry succeeded. For example, a local failure
        // with relay results [false, true] gives true.
        ArrayList<Boolean> relayCommandReturnCodes = new ArrayList<Boolean>();
        Miscellaneous.logEvent("Request to execute command with name: " + this.getName() + " and signal name " + getSignalName(), 3);
        boolean returnBoolean = this.executeIRsend(relayCommand, relayCommandReturnCodes);
        // Stays false on an empty list, which is the case when relaying was not requested or the
        // relay thread has not added anything yet.
        boolean oneRelayServerReportsTrue = false;
        
        // The relay thread may still be adding to the list, so both sides lock it.
        synchronized(relayCommandReturnCodes) {
            for(Boolean b : relayCommandReturnCodes) {
                if (b) {
                    oneRelayServerReportsTrue = true;
                }
            }
        }
        
        // Both values are already computed, so the non-short-circuit | only combines them. For
        // example, local true with an empty list gives true.
        if(returnBoolean | oneRelayServerReportsTrue) {
            return true;
        }
        return false;
    }


    /**
     * Main function behind sendIRsignal();
     * This method executes the actual call to the external program which will trigger the sending of the IR command.
     * Also this method will evaluate the exit code of the executed command and respond accordingly.
     * Standard output of the program is logged for debugging reasons.
     * 
     * @param relayCommand Switch which specifies if this command should be relayed.
     * @param relayCommandReturnCodes List which the relay service fills with its results.
     * @return true if the external sending application exited with code 0.
     */
    protected boolean executeIRsend(boolean relayCommand, ArrayList<Boolean> relayCommandReturnCodes) {
        Miscellaneous.logEvent("Request to execute command with name: " + this.getName() + " and signal name " + getSignalName(), 3);
        String line = null;
        OutputStream stdin = null;
        InputStream stderr = null;
        InputStream stdout = null;
        Thread rssThread = null;

        // Relaying happens only when the serverRelay setting is on and the caller asked for it, so
        // the list stays empty in all other cases.
        if(Settings.serverRelay && relayCommand){
            RelayServerService rss = RelayServerService.getInstance();
            // The singleton service receives the shared result list and this command before its
            // thread starts.
            rss.setTaskParameters(relayCommandReturnCodes, this, false);

            // The relay runs on its own thread so that the local irsend call below proceeds at the
            // same time.
            rssThread = new Thread(rss);
            rssThread.setName("Thread-rssThread");
            rssThread.start();
        }

        String commandToBeExecuted = "";
        
        Miscellaneous.logEvent("Request to execute IR command " + getName() + " (" + this.getSignalName() + ") for device  " + getName(), 3);
        // This string is used only for the log line; the process is started from the argument
        // array below.
        commandToBeExecuted = "/usr/bin/irsend SEND_ONCE " + getDevice().getName() + " " + getSignalName();
        
        Miscellaneous.logEvent("Command to be run: " + commandToBeExecuted, 3);
        try {
            // The device name and signal name are passed as separate arguments to SEND_ONCE, so
            // spaces inside them are not split into further arguments.
            Process process = Runtime.getRuntime().exec(new String[] { "/usr/bin/irsend", "SEND_ONCE", getDevice().getName(), getSignalName() });
            stdin = process.getOutputStream();
            stderr = process.getErrorStream();
            stdout = process.getInputStream();
            
            // write any needed command line parameters
            line = "param1" + "\n";
            // Three fixed lines are written to the standard input of the child before it is
            // closed, so the child sees end of input.
            stdin.write(line.getBytes());
            stdin.flush();
            
            line = "param2" + "\n";
            stdin.write(line.getBytes());
            stdin.flush();
            
            line = "param3" + "\n";
            stdin.write(line.getBytes());
            stdin.flush();
            stdin.close();
            
            // Standard output is read to its end and logged before standard error is drained, so
            // the process is not left blocked on full pipes before waitFor.
            BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stdout));
            while ((line = brCleanUp.readLine()) != null) {
                Miscellaneous.logEvent("[Stdout] " + line, 4);
            }
            brCleanUp.close();

            // drain stderr without logging it
            brCleanUp = new BufferedReader(new InputStreamReader(stderr));
            // Standard error is read only to empty it; its content is thrown away.
            while ((line = brCleanUp.readLine()) != null) {
            }
            brCleanUp.close();

            try {
                // If this wait is interrupted while the process still runs, exitValue below throws
                // IllegalThreadStateException, which the IOException handler does not catch.
                process.waitFor();
            } catch (InterruptedException e) {
                Miscellaneous.logEvent("Waiting for process failed:"+ e.getMessage(), 5);
                Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            }
            Miscellaneous.logEvent("ReturnCode: " + String.valueOf(process.exitValue()), 4);

            // Exit code 0 returns at once without joining the relay thread. The overall result is
            // true in that case whatever the relay reports, so sendIRsignal reads only what the
            // list holds at that moment.
            if(process.exitValue() == 0){
                return true;
            }
        } catch (IOException e) {
            // A failure to start or talk to irsend, for example a missing binary, is logged and
            // falls through to waiting for the relay.
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            Miscellaneous.logEvent(e.getMessage(), 1);
        }

        // This is reached only when the local send did not report success. join() returns when
        // the relay thread ends, so the caller sees the relay results.
        if(rssThread!=null&&rssThread.isAlive()){
            try {
                synchronized(rssThread){
                    Miscellaneous.logEvent("Waiting for finish of relay.", 4);
                    rssThread.join();
                    Miscellaneous.logEvent("Done waiting.", 4);
                }
            } catch (InterruptedException e) {
                Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            }
        }

        // Always false at this point; relay results reach the caller only through the shared list,
        // which sendIRsignal checks.
        return false;
    }
    
    /**
     * Dispatches on the command type. Power commands use the force flag, while the other type
     * ignores it and passes only the relay flag.
     */
    public boolean execute(boolean useForce, boolean relayCommand) {
    	
        switch (getCommandType()) {
        case commandTypePowerOn:
            return powerOn(useForce, relayCommand);
        case commandTypePowerOff: 
            return powerOff(useForce, relayCommand);
        case commandTypeOther: 
            return doOther(relayCommand);
        default:
            // A command type that was never set also ends here and returns false.
            Miscellaneous.logEvent("Unknown command type or not set.", 2);
            return false;
        }
    }
}
