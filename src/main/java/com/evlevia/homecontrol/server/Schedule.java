/*
 * Stores schedules in the schedules table and runs them on one shared static Timer. create inserts
 * a row and arms just that schedule, while change and delete write to the table and then call
 * reArmAllSchedules, which swaps in a fresh Timer, reads every row back through getAllSchedules
 * and readFromDB, and arms each one. A recurring schedule gets one weekly repeating task per
 * listed day; a one-time schedule gets a single task if its time is still ahead. Each task calls
 * run, which reloads the target object and switches or executes it. armSchedule needs the timer to
 * exist, so clearAllSchedules or reArmAllSchedules must have run before create is first called.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.ScheduleTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses name, objectType, objectToUse, desiredState, schedulingType, executionTimestamp, days, hour
 * and minute, which are not declared here and come from ScheduleTemplate.
 */
public class Schedule extends ScheduleTemplate
{
	
	/**
	 * A cancelled Timer accepts no new tasks, so clearAllSchedules replaces this instance instead
	 * of reusing it.
	 */
	public static Timer timer;

	/**
	 * Fills an empty or null name with the current epoch time in milliseconds, written as a
	 * decimal string.
	 */
	protected void checkName()
	{
		if (name == null || name.length() == 0) {
			setName(String.valueOf(Calendar.getInstance().getTimeInMillis()));
		}

	}

	@Override
	public boolean create()
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		String query = "INSERT INTO schedules (name, objectType, objectToUse, desiredState, schedulingType, timestamp, days, hour, minute)" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try {
			PreparedStatement preparedStmt = conn.prepareStatement(query);
			preparedStmt.setString(1, getName());
			// Column 2 stores the enum constant's name, the same text readFromDB matches when it
			// reads the type back.
			switch (getObjectType()) {
				case device:
					preparedStmt.setString(2, Enum_ObjectType.device.name());
					break;
				case deviceGroup:
					preparedStmt.setString(2, Enum_ObjectType.deviceGroup.name());
					break;
				case command:
					preparedStmt.setString(2, Enum_ObjectType.command.name());
					break;
			}
			preparedStmt.setLong(3, getObjectId());
			preparedStmt.setBoolean(4, desiredState);
			preparedStmt.setString(5, schedulingType.name());
			// A one-time schedule has no days, a recurring one no execution time.
			preparedStmt.setLong(6, executionTimestamp == null ? 0 : getExecutionTimestamp().getTimeInMillis());
			// Recurring Scheduling
			preparedStmt.setString(7, days == null ? "" : toStringFromDaysArray());
			preparedStmt.setLong(8, getHour());
			preparedStmt.setLong(9, getMinute());
			Miscellaneous.logEvent(preparedStmt.toString(), 5);
			// executeUpdate returns the number of inserted rows, and only a positive count arms
			// the schedule. Only this schedule is added to the running timer; nothing else is
			// rearmed.
			int returnValue = preparedStmt.executeUpdate();
			if (returnValue > 0) {
				Miscellaneous.logEvent("Insert new schedule succeeded.", 2);
				this.armSchedule();
				return true;
			}
			else {
				Miscellaneous.logEvent("Insert new schedule failed.", 1);
			}
		}
		catch (SQLException e) {
			// On a database error the message is kept with ClientHandler as the last error and the
			// method returns false.
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		return false;
	}

	/**
	 * Casts objectToUse according to objectType and returns that object's id. It returns -1 only
	 * when no case matches.
	 */
	protected long getObjectId()
	{
		switch (getObjectType()) {
			case device:
				return ((Device) objectToUse).getId();
			case deviceGroup:
				return ((DeviceGroup) objectToUse).getId();
			case command:
				return ((Command) objectToUse).getId();
		}
		return -1;
	}

	/**
	 * objectType must be set first, because it decides whether the id is looked up as a device, a
	 * group or a command. It returns false when the type matches no case.
	 */
	protected boolean setObjectById(long objectId)
	{
		switch (getObjectType()) {
			case device:
				setObjectToUse(Device.getById(objectId));
				break;
			case deviceGroup:
				setObjectToUse(new DeviceGroup(objectId));
				break;
			case command:
				setObjectToUse(new Command(objectId));
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public boolean change()
	{
		// This override always reports failure; updates go through change(Schedule).
		return false;
	}

	public boolean change(Schedule oldSchedule)
	{
		// The guard checks this schedule's id, while the WHERE clause uses oldSchedule's id.
		if (getId() > 0) {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("UPDATE schedules SET ");
			queryBuilder.append("name=?, ");
			queryBuilder.append("objectType=?, ");
			queryBuilder.append("objectToUse=?, ");
			queryBuilder.append("desiredState=?, ");
			queryBuilder.append("schedulingType=?, ");
			queryBuilder.append("timestamp=?, ");
			queryBuilder.append("days=?, ");
			queryBuilder.append("hour=?, ");
			queryBuilder.append("minute=?");
			queryBuilder.append(" WHERE id=?");

			Connection conn = DatabaseHandler.getInstance().getConnection();
			try {
				PreparedStatement preparedStmt = conn.prepareStatement(queryBuilder.toString());
				preparedStmt.setString(1, this.getName());
				preparedStmt.setString(2, this.getObjectType().name());
				preparedStmt.setLong(3, this.getObjectId());
				preparedStmt.setBoolean(4, this.getDesiredState());
				preparedStmt.setString(5, this.getSchedulingType().name());
				preparedStmt.setLong(6, this.getExecutionTimestamp().getTimeInMillis());
				preparedStmt.setString(7, this.toStringFromDaysArray());
				preparedStmt.setInt(8, this.getHour());
				preparedStmt.setInt(9, this.getMinute());
				preparedStmt.setLong(10, oldSchedule.getId());

				Miscellaneous.logEvent(preparedStmt.toString(), 5);

				long updatedRows = preparedStmt.executeUpdate();
				Miscellaneous.logEvent("AMOUNT OF UPDATED ROWS: " + updatedRows, 5);
				if (updatedRows > 0) {
					// Rearming everything cancels the tasks armed from the old values, so the
					// changed timing does not fire twice.
					reArmAllSchedules();
					return true;
				}
			}
			catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				ClientHandler.getInstance().setLastError(e.getMessage());
			}
		}
		else {
			Miscellaneous.logEvent("Schedule ID is empty. Can't change.", 1);
			return false;
		}
		return false;
	}

	@Override
	public boolean delete()
	{
		if (getId() > 0) {
			String query = "DELETE FROM schedules WHERE id=?";
			Connection conn = DatabaseHandler.getInstance().getConnection();
			try {
				PreparedStatement preparedStmt = conn.prepareStatement(query);
				preparedStmt.setLong(1, getId());
				Miscellaneous.logEvent(preparedStmt.toString(), 5);
				if (preparedStmt.executeUpdate() > 0) {
					// The deleted row is no longer returned by getAllSchedules, so rearming drops
					// its tasks.
					reArmAllSchedules();
					return true;
				}
			}
			catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				ClientHandler.getInstance().setLastError(e.getMessage());
			}
		}
		else {
			Miscellaneous.logEvent("Schedule ID is empty. Can't delete.", 1);
			return false;
		}
		return false;
	}

	@Override
	public boolean readFromDB()
	{
		try {
			Connection conn = DatabaseHandler.getInstance().getConnection();
			PreparedStatement preparedStmt = conn.prepareStatement("SELECT name, objectType, objectToUse, desiredState, schedulingType, timestamp, days, hour, minute FROM schedules WHERE id=?");
			preparedStmt.setLong(1, getId());
			Miscellaneous.logEvent(preparedStmt.toString(), 5);
			ResultSet res = preparedStmt.executeQuery();
			// If no row matches, no field is set, yet the method still returns true.
			while (res.next()) {
				setName(res.getString("name"));

				switch (res.getString("objectType")) {
					case "device":
						setObjectType(Enum_ObjectType.device);
						break;
					case "deviceGroup":
						setObjectType(Enum_ObjectType.deviceGroup);
						break;
					case "command":
						setObjectType(Enum_ObjectType.command);
						break;
				}

				// This runs after the type switch because setObjectById chooses the lookup from
				// objectType.
				setObjectById(res.getLong("objectToUse"));
				setDesiredState(res.getBoolean("desiredState"));

				switch (res.getString("schedulingType")) {
					case "once":
						setSchedulingType(Enum_SchedulingType.once);
						// A fresh Calendar is created and then set to the stored epoch
						// milliseconds.
						setExecutionTimestamp(Calendar.getInstance());
						getExecutionTimestamp().setTimeInMillis(res.getLong("timestamp"));
						break;
					case "reoccuring":
						setSchedulingType(Enum_SchedulingType.reoccuring);
						// For recurring rows the stored timestamp is ignored and
						// executionTimestamp is left as it was.
						fromDaysString(res.getString("days"));
						setHour(res.getInt("hour"));
						setMinute(res.getInt("minute"));
						break;
				}
			}
			return true;
		}
		catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		return false;
	}
	
	public boolean existsInDb()
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		try {
			String query;
			PreparedStatement preparedStmt;
			// A set executionTimestamp marks a one-time schedule, which is matched on object and
			// time. Otherwise it is matched on object, days, hour and minute.
			if (this.executionTimestamp != null) {
				query = "SELECT id FROM schedules WHERE objectToUse=? AND timestamp=?";
				preparedStmt = conn.prepareStatement(query);
				preparedStmt.setLong(1, this.getObjectId());
				preparedStmt.setLong(2, this.getExecutionTimestamp().getTimeInMillis());
			}
			else {
				query = "SELECT id FROM schedules WHERE objectToUse=? AND days=? AND hour=? AND minute=?";
				preparedStmt = conn.prepareStatement(query);
				preparedStmt.setLong(1, this.getObjectId());
				preparedStmt.setString(2, this.toStringFromDaysArray());
				// Hour and minute are bound as strings here, although create binds them as
				// numbers.
				preparedStmt.setString(3, String.valueOf(this.getHour()));
				preparedStmt.setString(4, String.valueOf(this.getMinute()));
			}
			Miscellaneous.logEvent(preparedStmt.toString(), 5);
			ResultSet res = preparedStmt.executeQuery();
			while (res.next()) {
				// The first matching row's id is copied into this object, so a later change or
				// delete acts on that row.
				this.setId(res.getLong("id"));
				return true;
			}
		} catch (SQLException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			ClientHandler.getInstance().setLastError(e.getMessage());
		}
		return false;
	}

	
	/**
	 * Returns false if any schedule fails to arm, or if any exception is thrown, including a
	 * database error from getAllSchedules.
	 */
	public static boolean reArmAllSchedules(){
		Miscellaneous.logEvent("Rearming all schedules...", 5);
        try {
    		boolean success = true;
        	clearAllSchedules();
			for (Schedule s : getAllSchedules()){
			    if (!s.armSchedule())
			        success = false;
			}
			return success;
		} catch (Exception e) {
			Miscellaneous.logEvent("Error rearming all schedules: " + Miscellaneous.getStackTraceAsString(e), 5);
		}
        return false;

	
	}
	
	/**
	 * On the first call it only creates the timer.
	 */
	protected static void clearAllSchedules(){
		if (timer == null){
            timer = new Timer();
		}
		else{
			// Drop every armed task before rearming
			timer.cancel();
			timer = new Timer();
		}
	}
	
	
	public boolean armSchedule(){
        //Arm schedule depending on schedule type
		if (executionTimestamp == null){
            // todayCal is the current instant, and each target time is compared against it.
            Calendar todayCal = Calendar.getInstance();
            int today = todayCal.get(Calendar.DAY_OF_WEEK);
    		
            // Each entry is a Calendar.DAY_OF_WEEK value, from 1 for Sunday to 7 for Saturday, and
            // each day gets its own task.
            for(int day : this.days){
                Calendar destinationDate = Calendar.getInstance();
                destinationDate.set(Calendar.HOUR_OF_DAY, this.hour);
                destinationDate.set(Calendar.MINUTE, this.minute);
                destinationDate.set(Calendar.SECOND, 0);
                destinationDate.set(Calendar.MILLISECOND, 0);
                // Adding 7 keeps the offset positive when the day comes earlier in the week. With
                // today Tuesday (3) and day Monday (2), the offset is 6 days.
                destinationDate.add(Calendar.DAY_OF_MONTH, (day - today + 7) % 7);
                // Today's time already passed: next week.
                if (!destinationDate.after(todayCal)) {
                    // Example: at Tuesday 10:00, a Tuesday 08:00 schedule has offset 0, lands in
                    // the past and moves to the following Tuesday.
                    destinationDate.add(Calendar.DAY_OF_MONTH, 7);
                }
                
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Schedule.this.run();
                    }
                };
                Miscellaneous.logEvent("Scheduling task for: " + destinationDate.getTime().toGMTString(), 2);
                // 604,800,000 ms is one week, so once armed the task repeats on this day.
                timer.scheduleAtFixedRate(task, destinationDate.getTime(), 604_800_000L);
            }
            // The recurring branch returns true without checking that days holds any entries.
            return true;
		}
		// Reached only by one-time schedules.
		TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Schedule.this.run();
            }
        };
        
        // This is a one-shot task. One whose time has passed ran already and is not armed again.
        if (this.getExecutionTimestamp().after(Calendar.getInstance()))
            timer.schedule(task, this.getExecutionTimestamp().getTime());
        // Returns true even when the time has passed and no task was armed.
        return true;
	}
	
	/**
	 * Issues one query for the ids, ordered by name and then timestamp, and then one readFromDB
	 * query per schedule.
	 */
	public static ArrayList<Schedule> getAllSchedules() throws SQLException{
		ArrayList<Schedule> scheduleList = new ArrayList<Schedule>();
        Connection conn = DatabaseHandler.getInstance().getConnection();
        Statement st = conn.createStatement();
        // Only ids are selected here; every other field is filled in by readFromDB.
        ResultSet res = st.executeQuery("SELECT id FROM schedules ORDER BY name, timestamp ASC");
        while (res.next()) {
    		Schedule newSchedule = new Schedule();
    		newSchedule.setId(res.getLong("id"));
    		newSchedule.readFromDB();
    		scheduleList.add(newSchedule);
        }
        return scheduleList;
	}

    protected void run(){
        // The object is read again, so that it is switched from its current state.
        setObjectById(getObjectId());
        // Dispatches on objectType to the reloaded object, passing desiredState to devices and
        // groups. Commands are executed without it.
        switch (getObjectType()) {
            case device:
                ((Device) this.getObjectToUse()).switchDevice(desiredState, false, true);
                break;
            case deviceGroup:
                ((DeviceGroup) this.getObjectToUse()).switchGroup(desiredState, false, true);
                break;
            case command:
                ((Command) this.getObjectToUse()).execute(false, true);
                break;
        }
    }
	
}
