/*
 * Maps rows of the rooms table to Room objects and back, and adds to each room its latest sensor
 * readings, its last sensor activity and its devices. Rooms are loaded by id, by name or all at
 * once; getAllRooms keeps the full list in a static cache that only invalidateCache clears.
 * create, change and delete write to the database and raise the client change bit on success.
 * switchAllDevices works on whatever device list is already loaded, so devices must be read first.
 * Errors are logged and passed to ClientHandler as the last error rather than thrown, except in
 * getAllRooms, which throws SQLException.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.CommonInterface;
import com.evlevia.homecontrol.common.RoomTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

public class Room extends RoomTemplate implements GenericInterface, CommonInterface {

    /**
     * Shared by every caller and null until getAllRooms fills it. Nothing in this class clears it
     * except invalidateCache, so create, change and delete leave stale rooms in it.
     */
    protected static ArrayList<Room> roomCache = null;
    /**
     * Starts as an empty list, so getDeviceList and switchAllDevices still work on a room whose
     * devices were never read; switching such a room does nothing and returns true.
     */
    protected ArrayList<Device> deviceList = new ArrayList<>();
    private long id;

    /**
     * Loads the name for the given id, then the environment values, and the devices only when
     * readDevices is true. lastActivity is not read here. If no row matches, setId and setName are
     * never called, so the id stays 0 and readEnvironment queries for room 0.
     */
    public Room(final long id, final boolean readDevices) {
        Connection conn = DatabaseHandler.getInstance().getConnection();
        try (final Statement st = conn.createStatement()) {
            final ResultSet res = st.executeQuery("SELECT rooms.id, rooms.name "
                + "FROM rooms WHERE rooms.id=\"" + id + "\"");
            // If the query returned several rows, the values of the last row would win.
            while (res.next()) {
                this.setId(res.getLong("rooms.id"));
                this.setName(res.getString("rooms.name"));
            }
            this.readEnvironment();
            if (readDevices) {
                this.setDeviceList(Device.getAllDevices(this));
            }
        }
        catch (final SQLException e) {
            // The object is still constructed after a failure and may be only partly filled, so
            // callers must check it or the last error.
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
        }
    }
    
    public ArrayList<Device> getDeviceList() {
        return deviceList;
    }

    /**
     * Stores the given list as it is; later changes to that list show up in this room.
     */
    public void setDeviceList(final ArrayList<Device> deviceList) {
        this.deviceList = deviceList;
    }

    /** Creates a room by its name and loads the rest from the database */
    public Room(final String roomName) {
        // With the id still 0, readFromDB takes its name branch: it looks up the id and then reads
        // activity, environment and devices. Its result is ignored, so an unknown name leaves a
        // room with id 0.
        this.setName(roomName);
        this.readFromDB();
    }

    /**
     * Leaves every field at its default; getAllRooms and callers fill them through the setters.
     */
    public Room() {
    }
    
    /** Return a list of all existing rooms, cached after the first call */
    public static ArrayList<Room> getAllRooms(final boolean readDevices) throws SQLException {
        // Only the first call after startup or after invalidateCache queries the database. Later
        // calls return the same list object, so changes callers make to the returned rooms are
        // seen by every later caller.
        if (Room.roomCache == null) {
            final ArrayList<Room> collectionList = new ArrayList<>();
            final Connection conn = DatabaseHandler.getInstance().getConnection();
            final Statement st = conn.createStatement();
            // Sorting by name in SQL gives the cached list its alphabetical order.
            final ResultSet res = st.executeQuery("SELECT rooms.id, rooms.name FROM rooms ORDER BY rooms.name ASC");
            while (res.next()) {
                final Room newRoom = new Room();
                newRoom.setId(res.getLong("rooms.id"));
                newRoom.setName(res.getString("rooms.name"));
                // Each room then runs its own environment, activity and device queries, so the
                // cost of the first call grows with the number of rooms.
                newRoom.readEnvironment();
                newRoom.readLastActivity();
                newRoom.deviceList = Device.getAllDevices(newRoom);
                collectionList.add(newRoom);
            }
            // Assigned only after the loop has finished. An SQLException in the middle leaves the
            // cache null, so the next call starts again from scratch.
            Room.roomCache = collectionList;
        }
        else {
            Miscellaneous.logEvent("Using cache for Room.getAllRooms()", 5);
        }
        return Room.roomCache;
    }
    
    /** Cached data counts only if at least one cached room has devices */
    public static boolean isDataCached(final boolean includingRooms) {
        // True only when the cache exists and some room in it holds at least one device. For
        // example, a cache of three rooms with empty device lists returns false, and so does a
        // null cache.
        if (Room.roomCache != null) {
            for (Room r : Room.roomCache) {
                if (r.getDeviceList().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The next getAllRooms call re-reads every room with its devices from the database.
     */
    public static void invalidateCache() {
        Room.roomCache = null;
    }

    /** Create room in database table */
    @Override
    public boolean create() {
        // The database assigns the id. RETURN_GENERATED_KEYS lets the new id be read back into
        // this object.
        final String query = "INSERT INTO rooms (rooms.name) VALUES (?)";
        final Connection conn = DatabaseHandler.getInstance().getConnection();

        try {
            final PreparedStatement preparedStmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            preparedStmt.setString(1, this.getName());
            preparedStmt.executeUpdate();
            
            final ResultSet rs = preparedStmt.getGeneratedKeys();
            if (rs.next()) {
                // The key is read as an int and widened to long by setId.
                this.setId(rs.getInt(1));
                Miscellaneous.logEvent("INSERT-ID: " + String.valueOf(this.getId()), 5);
                Miscellaneous.logEvent("Insert new room succeeded.", 2);
                ClientHandler.setChangeBit(true);
                return true;
            } else {
                final String error = "Insert new room failed.";
                Miscellaneous.logEvent(error, 1);
                ClientHandler.getInstance().setLastError(error);
            }
        }
        catch (final SQLException e) {
            // In this path an SQL error is only logged and the last error is not set, unlike the
            // branch where no key came back.
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
        }
        return false;
    }

    /** Change room name */
    @Override
    public boolean change() {
        // An id of 0 or below means the room has not been stored yet, so no query is sent.
        if (this.getId() > 0) {
            final String query = "UPDATE rooms SET rooms.name=? WHERE rooms.id=?";
            Miscellaneous.logEvent(query, 5);
            final Connection conn = DatabaseHandler.getInstance().getConnection();

            try {
                final PreparedStatement preparedStmt = conn.prepareStatement(query);
                preparedStmt.setString(1, this.getName());
                preparedStmt.setLong(2, this.getId());
                // Zero affected rows means no room has this id. The method then returns false
                // without setting the last error.
                final long numAffectedRows = preparedStmt.executeUpdate();
                Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
                if (numAffectedRows > 0) {
                    ClientHandler.setChangeBit(true);
                    return true;
                } else {
                    return false;
                }
            }
            catch (final SQLException e) {
                Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
                return false;
            }
        } else {
            Miscellaneous.logEvent("Room ID is empty.", 1);
            return false;
        }
    }

    /** Delete room from database table */
    @Override
    public boolean delete() {
        // Deletion is refused while any device or node still points to this room. The user is told
        // to move or delete those first.
        if (this.getId() > 0) {
            final Connection conn = DatabaseHandler.getInstance().getConnection();

            try {
                final PreparedStatement preparedStmt = conn.prepareStatement("SELECT devices.id, devices.name FROM devices WHERE devices.roomid=?");
                preparedStmt.setLong(1, this.getId());
                final ResultSet res = preparedStmt.executeQuery();
                // Only the first matching device is named. A Device is built from its id just to
                // get its name for the message.
                if (res.next()) {
                    final Device d = new Device(res.getLong("devices.id"));
                    final String error = "Room " + this.getName() + " cannot be deleted."
                        + " At least device " + d.getName()
                        + " is still in this room, if not more. Move or delete it first.";
                    ClientHandler.getInstance().setLastError(error);
                    return false;
                }
            }
            catch (final SQLException e) {
                // If this check itself fails, the error is only logged and the method goes on to
                // the node check and the delete.
                Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            }
            try {
                final PreparedStatement preparedStmt = conn.prepareStatement("SELECT nodes.name FROM nodes WHERE nodes.roomid=?");
                preparedStmt.setLong(1, this.getId());
                final ResultSet res = preparedStmt.executeQuery();
                if (res.next()) {
                    ClientHandler.getInstance().setLastError("Room " + this.getName() + " cannot be deleted."
                        + " At least HomeControl node " + res.getString("nodes.name")
                        + " is still in this room, if not more."
                        + " Move or delete it first.");
                    return false;
                }
            }
            catch (final SQLException e) {
                Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            }

            // Reached only when both checks found no rows or failed with an exception.
            final String query = "DELETE FROM rooms WHERE rooms.id=?";
            try {
                final PreparedStatement preparedStmt = conn.prepareStatement(query);
                preparedStmt.setLong(1, this.getId());
                Miscellaneous.logEvent(preparedStmt.toString(), 5);
                final int amountChangedRows = preparedStmt.executeUpdate();
                if (amountChangedRows > 0) {
                    ClientHandler.setChangeBit(true);
                    return true;
                } else {
                    // No row had this id, for example because it was already deleted.
                    final String error = "Room to be deleted could not be found.";
                    ClientHandler.getInstance().setLastError(error);
                    Miscellaneous.logEvent(error, 2);
                    return false;
                }
            }
            catch (final SQLException e) {
                Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
                ClientHandler.getInstance().setLastError(e.getMessage());
            }
        } else {
            final String error = "Room ID is empty.";
            Miscellaneous.logEvent(error, 1);
            ClientHandler.getInstance().setLastError(error);
        }
        return false;
    }

    /** Read content of room directly from database instead of server class variables */
    @Override
    public boolean readFromDB() {
        final Connection conn = DatabaseHandler.getInstance().getConnection();
        // The id takes precedence. Both branches return true even when no row matched, leaving
        // the name or id as it was.
        if (this.getId() > 0) {
            try {
                final PreparedStatement preparedStmt = conn.prepareStatement("SELECT rooms.name FROM rooms "
                    + "WHERE rooms.id=?");
                preparedStmt.setLong(1, this.getId());
                final ResultSet res = preparedStmt.executeQuery();
                while (res.next()) {
                    this.setName(res.getString("rooms.name"));
                }
                // After the name is loaded, the activity, the environment and the devices are all
                // refreshed for this id.
                this.readLastActivity();
                this.readEnvironment();
                this.setDeviceList(Device.getAllDevices(this));
                return true;
            }
            catch (final SQLException e) {
                // On an exception the method falls through to return false.
                Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            }
        } else if (this.getName().length() > 0) {
            try {
                final PreparedStatement preparedStmt = conn.prepareStatement("SELECT rooms.id FROM rooms "
                    + "WHERE rooms.name=?");
                preparedStmt.setString(1, this.getName());
                final ResultSet res = preparedStmt.executeQuery();
                while (res.next()) {
                    this.setId(res.getLong("rooms.id"));
                }
                this.readLastActivity();
                this.readEnvironment();
                this.setDeviceList(Device.getAllDevices(this));
                return true;
            }
            catch (final SQLException e) {
                Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            }
        }
        // Also reached when the id is 0 and the name is empty, since then neither branch runs.
        return false;
    }

    /** Retrieve environment values from database */
    protected void readEnvironment() {
        this.readTemperatureAndHumidity();
        this.readBrightness();
    }

    protected void readTemperatureAndHumidity() {
        final String sqlCommand = "SELECT environment.temperature, environment.humidity, environment.timestamp, "
            + "environment.sensorid, sensors.roomid FROM environment "
            + "INNER JOIN sensors ON environment.sensorid = sensors.id "
            + "WHERE sensors.roomid=? AND temperature IS NOT NULL AND humidity IS NOT NULL "
            + "ORDER BY timestamp DESC LIMIT 1";
        try (final PreparedStatement preparedStmt = DatabaseHandler.getInstance().getConnection().prepareStatement(sqlCommand)) {
            preparedStmt.setLong(1, this.getId());
            final ResultSet latestRes = preparedStmt.executeQuery();

            // These zero defaults are replaced in every branch before the setters are called.
            double recordedTemperature = 0;
            double recordedHumidity = 0;
            // Milliseconds since the epoch, compared directly with the stored timestamp, so that
            // column has to hold milliseconds too.
            final long currentTimestamp = Calendar.getInstance().getTimeInMillis();
            long recordedTimestamp = 0;
            // The query returns at most the newest row where both temperature and humidity are
            // set, from any sensor of this room.
            if (latestRes.next()) {
                // Example: a reading stored at 1,000,000 and a current time of 7,300,000 differ by
                // 6,300,000, which is within 7,200,000, so the values are used. At a current time
                // of 8,300,000 the difference is 7,300,000 and both values become invalid.
                recordedTimestamp = latestRes.getLong("timestamp");
                recordedTemperature = latestRes.getDouble("temperature");
                recordedHumidity = latestRes.getDouble("humidity");
                // Readings older than two hours are treated as invalid
                if (currentTimestamp - recordedTimestamp > 7200000L) {
                    Miscellaneous.logEvent("Environment values too old too be accepted anymore.", 4);
                    this.setTemperature(invalidTemperatureValue);
                    this.setHumidity(invalidHumidityValue);
                } else {
                    this.setTemperature(recordedTemperature);
                    this.setHumidity(recordedHumidity);
                }
            } else {
                Miscellaneous.logEvent("No environment values found for room " + this.getName(), 4);
                this.setTemperature(invalidTemperatureValue);
                this.setHumidity(invalidHumidityValue);
            }
        }
        catch (final SQLException e) {
            // After an SQL error the temperature and humidity keep whatever values they had
            // before.
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
        }
    }

    /**
     * A separate query means a sensor that reports only brightness can still supply this value
     * when no temperature or humidity reading exists.
     */
    protected void readBrightness() {
        final String sqlCommand = "SELECT environment.brightness, environment.timestamp, "
            + "environment.sensorid, sensors.roomid FROM environment "
            + "INNER JOIN sensors ON environment.sensorid = sensors.id "
            + "WHERE sensors.roomid=? AND brightness IS NOT NULL "
            + "ORDER BY timestamp DESC LIMIT 1 ";
        try (final PreparedStatement preparedStmt = DatabaseHandler.getInstance().getConnection().prepareStatement(sqlCommand)) {
            preparedStmt.setLong(1, this.getId());
            final ResultSet latestRes = preparedStmt.executeQuery();

            double recordedBrightness = 0;
            final long currentTimestamp = Calendar.getInstance().getTimeInMillis();
            long recordedTimestamp = 0;
            if (latestRes.next()) {
                recordedTimestamp = latestRes.getLong("timestamp");
                recordedBrightness = latestRes.getDouble("brightness");
                // Uses the same two-hour limit of 7,200,000 ms as the temperature and humidity
                // check.
                if (currentTimestamp - recordedTimestamp > 7200000L) {
                    Miscellaneous.logEvent("Brightness values too old too be accepted anymore.", 4);
                    this.setBrightness(invalidBrightnessValue);
                } else {
                    this.setBrightness(recordedBrightness);
                }
            } else {
                Miscellaneous.logEvent("No brightness values found for room " + this.getName(), 4);
                this.setBrightness(invalidBrightnessValue);
            }
        }
        catch (final SQLException e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
        }
    }

    /**
     * Switch on or off all devices in this room - except devices already in the desired state
     * (unless forced) and devices with protected status.
     *
     * @param desiredState state to switch the devices to
     * @param useForce switch even devices already in the desired state
     * @param relayCommand passed on to each device's switch request
     * @return true if no device failed to switch
     */
    public boolean switchAllDevices(final boolean desiredState, final boolean useForce, final boolean relayCommand) {
        Miscellaneous.logEvent("Request to switch room " + this.getName() + " to " + String.valueOf(desiredState),
            3);
        int errorCounter = 0;
        
        for (final Device d : this.getDeviceList()) {
            // The non-short-circuit | and ^ give true when forced or when the current state
            // differs from the desired one. For example, state true and desired false gives true,
            // so the device is switched; state true and desired true without force gives false, so
            // it is skipped.
            if (useForce | (d.getState() ^ desiredState)) {
                if (d.isProtectedStatus()) { // Device has protected status
                    Miscellaneous.logEvent("Not switching device " + d.toString()
                        + " because it has protected status set.", 4);
                } else {
                    // The delay runs only before an actual switch attempt, not for devices that
                    // are skipped.
                    if (Settings.switchRoomDelay > 0) { // Check if need to wait between requests
                        Miscellaneous.waitBetweenSwitches();
                    }
                    // A failure is counted and the loop goes on, so one bad device does not stop
                    // the others from switching.
                    if (!d.switchDevice(desiredState, useForce, relayCommand)) {
                        errorCounter++;
                    }
                }
            }
        }

        // An empty device list, or one where every device was skipped, has no errors and returns
        // true.
        if (errorCounter == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The id lives in this class's own field.
     */
    @Override
    public void setId(final long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Reads the newest lastActivity among this room's sensors whose sensortype is 1. Returns true
     * only when such a sensor exists.
     */
    public boolean readLastActivity() {
        final Connection conn = DatabaseHandler.getInstance().getConnection();
        try (final PreparedStatement preparedStmt = conn.prepareStatement("SELECT sensors.lastActivity FROM sensors "
                    + "WHERE roomid=? AND sensortype=? ORDER BY sensors.lastActivity DESC LIMIT 1")) {
            preparedStmt.setLong(1, this.getId());
            // The sensor type filter is bound to the fixed value 1.
            preparedStmt.setInt(2, 1);
            final ResultSet res = preparedStmt.executeQuery();
            // isBeforeFirst is false for an empty result set. In that case this returns false and
            // lastActivity is left unchanged.
            if (res.isBeforeFirst()) {
                while (res.next()) {
                    final Calendar cal = Calendar.getInstance();
                    // The stored value is read as milliseconds and wrapped in a Calendar.
                    cal.setTimeInMillis(res.getLong("sensors.lastActivity"));
                    this.setLastActivity(cal);
                }
                return true;
            }
            return false;
        }
        catch (SQLException e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            return false;
        }
    }

    /**
     * Loads the room without devices, so its device list stays empty and lastActivity is not read.
     */
    public static Room getById(long id) {
        return new Room(id, false);
    }
    
}
