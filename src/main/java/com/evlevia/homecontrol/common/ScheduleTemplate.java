/*
 * Holds one scheduled action: a device, device group or command, the on/off state to apply to it,
 * and either a single execution time or a recurring set of days with hour and minute.
 * toNetworkString and fromNetworkString turn it into, and back from, a ';si'-separated line of
 * seven fields. That line nests the target's own network string and, for recurring schedules, a
 * ';s2'-separated days/hour/minute field. The persistence methods only return false at this level.
 */
package com.evlevia.homecontrol.common;

import com.evlevia.homecontrol.server.Command;
import com.evlevia.homecontrol.server.Device;
import com.evlevia.homecontrol.server.DeviceGroup;
import com.evlevia.homecontrol.server.Miscellaneous;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class ScheduleTemplate implements CommonInterface {

	public enum Enum_SchedulingType {
		once, reoccuring
	}

	public enum Enum_ObjectType {
		device, deviceGroup, command
	}

	protected long id;
	protected String name;
	protected Enum_ObjectType objectType;
	/**
	 * Must be a DeviceTemplate, DeviceGroupTemplate or CommandTemplate matching objectType,
	 * because toNetworkString casts it according to that type.
	 */
	protected Object objectToUse;
	protected boolean desiredState;
	protected Enum_SchedulingType schedulingType;

	/**
	 * Only read for 'once' schedules in the network format, but toString uses it whenever it is
	 * non-null.
	 */
	protected Calendar executionTimestamp;

	/**
	 * Together with hour and minute this describes a recurring schedule; it travels as a comma
	 * list such as "1,3,5".
	 */
	protected Integer[] days;
	protected int hour;
	protected int minute;

	/**
	 * Separates the seven top-level fields; split takes it as a regular expression, which matches
	 * it literally because it has no special characters.
	 */
	public static final String networkSeparatorInternal = ";si";
	public static final String networkSeparatorExternal = ";se";
	/**
	 * Separates days, hour and minute inside the last field of a recurring schedule.
	 */
	public static final String networkTimeSeparator = ";s2";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getObjectToUse() {
		return objectToUse;
	}

	public void setObjectToUse(Object objectToUse) {
		this.objectToUse = objectToUse;
	}

	public Enum_ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(Enum_ObjectType objectType) {
		this.objectType = objectType;
	}

	public boolean getDesiredState() {
		return desiredState;
	}

	public void setDesiredState(boolean desiredState) {
		this.desiredState = desiredState;
	}

	public Enum_SchedulingType getSchedulingType() {
		return schedulingType;
	}

	public void setSchedulingType(Enum_SchedulingType schedulingType) {
		this.schedulingType = schedulingType;
	}

	public Calendar getExecutionTimestamp() {
		return executionTimestamp;
	}

	public void setExecutionTimestamp(Calendar executionTimestamp) {
		this.executionTimestamp = executionTimestamp;
	}

	public Integer[] getDays() {
		return days;
	}

	public void setDays(Integer[] days) {
		this.days = days;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	/**
	 * Parses "1,3,5" into {1,3,5}; an empty string or a non-numeric entry makes Integer.parseInt
	 * throw NumberFormatException before days is replaced.
	 */
	public void fromDaysString(String daysString) {
		ArrayList<Integer> dayList = new ArrayList<Integer>();
		String[] splitDays = daysString.split(",");
		for (int i = 0; i < splitDays.length; i++) {
			dayList.add(Integer.parseInt(splitDays[i]));
		}
		setDays(dayList.toArray(new Integer[dayList.size()]));
	}

	/**
	 * Reverses fromDaysString: {1,3,5} builds "1,3,5," and then becomes "1,3,5"; an empty array
	 * gives "".
	 */
	public String toStringFromDaysArray() {
		String returnString = "";
		for (int i : getDays())
			returnString = returnString + String.valueOf(i) + ",";
		// drop the trailing comma
		if (returnString.length() > 0)
			returnString = returnString.substring(0, returnString.length() - 1);
		return returnString;
	}

	/**
	 * Fields are written as id, name, objectType, target string, desiredState, schedulingType and
	 * timing, matching indexes 0 to 6 in fromNetworkString, so any change of order must be made in
	 * both.
	 */
	public String toNetworkString() {
		StringBuilder response = new StringBuilder();
		response.append(String.valueOf(getId()));
		response.append(networkSeparatorInternal);
		response.append(getName());
		response.append(networkSeparatorInternal);
		response.append(getObjectType());
		response.append(networkSeparatorInternal);

		// The target's network string is embedded as one field, so it must not contain ";si" or
		// the receiving split would shift every later field.
		if (getObjectType().equals(Enum_ObjectType.device))
			response.append(((DeviceTemplate) getObjectToUse()).toNetworkString());
		else if (getObjectType().equals(Enum_ObjectType.deviceGroup))
			response.append(((DeviceGroupTemplate) getObjectToUse()).toNetworkString());
		else if (getObjectType().equals(Enum_ObjectType.command))
			response.append(((CommandTemplate) getObjectToUse()).toNetworkString());

		response.append(networkSeparatorInternal);
		response.append(String.valueOf(desiredState));
		response.append(networkSeparatorInternal);
		response.append(String.valueOf(schedulingType));
		response.append(networkSeparatorInternal);
		// A one-time schedule sends epoch milliseconds, so the execution timestamp must be set; a
		// recurring one sends days, then hour and minute, each preceded by ";s2".
		if (getSchedulingType().equals(Enum_SchedulingType.once)) {
			response.append(String.valueOf(getExecutionTimestamp().getTimeInMillis()));
		} else {
			// Days {1,5}, hour 7 and minute 30 give "1,5;s27;s230".
			response.append(toStringFromDaysArray() + networkTimeSeparator + String.valueOf(getHour())
					+ networkTimeSeparator + String.valueOf(getMinute()));
		}
		return response.toString();
	}

	/**
	 * Every exception, including the length check below, is caught and logged, so a bad string
	 * returns normally and leaves whatever fields were set before the failure.
	 */
	public void fromNetworkString(String networkString) {
		try {
			String[] parameters = networkString.split(networkSeparatorInternal);
			if (parameters.length < 7)
				throw new Exception("Invalid length of Schedule network string.");

			setId(Long.parseLong(parameters[0]));
			setName(parameters[1]);

			// Device and device group targets are rebuilt with the server-side classes; any other
			// type name falls through to Command.
			if (parameters[2].equals(Enum_ObjectType.device.toString())) {
				Device d = new Device();
				d.fromNetworkString(parameters[3]);
				setObjectToUse(d);
				setObjectType(Enum_ObjectType.device);
			} else if (parameters[2].equals(Enum_ObjectType.deviceGroup.toString())) {
				DeviceGroupTemplate dg = new DeviceGroup();
				dg.fromNetworkString(parameters[3]);
				setObjectToUse(dg);
				setObjectType(Enum_ObjectType.deviceGroup);
			} else {
				Command c = new Command();
				c.fromNetworkString(parameters[3]);
				setObjectToUse(c);
				setObjectType(Enum_ObjectType.command);
			}

			setDesiredState(Boolean.parseBoolean(parameters[4]));
			// An unrecognized scheduling type keeps the previous value; if that is null, the check
			// below throws and is caught.
			if (parameters[5].equals(Enum_SchedulingType.once.toString()))
				setSchedulingType(Enum_SchedulingType.once);
			else if (parameters[5].equals(Enum_SchedulingType.reoccuring.toString()))
				setSchedulingType(Enum_SchedulingType.reoccuring);

			if (getSchedulingType().equals(Enum_SchedulingType.once)) {
				// A Calendar for the current time is created first and then set to the transmitted
				// epoch milliseconds.
				setExecutionTimestamp(Calendar.getInstance());
				getExecutionTimestamp().setTimeInMillis(Long.parseLong(parameters[6]));
			} else {
				// "1,5;s27;s230" splits into "1,5", "7" and "30", which gives days {1,5}, hour 7
				// and minute 30; fewer than three parts throws ArrayIndexOutOfBoundsException,
				// which is caught below.
				String[] parms = parameters[6].split(networkTimeSeparator);
				fromDaysString(parms[0]);
				setHour(Integer.parseInt(parms[1]));
				setMinute(Integer.parseInt(parms[2]));
			}

		} catch (Exception e) {
			Miscellaneous.logEvent("Exception in DeviceTemplate->fromNetworkString():", 1);
			e.printStackTrace();
		}
	}

	/**
	 * All four persistence hooks return false at this level.
	 */
	@Override
	public boolean create() {
		// This Class is a template
		return false;
	}

	@Override
	public boolean change() {
		// This Class is a template
		return false;
	}

	@Override
	public boolean delete() {
		// This Class is a template
		return false;
	}

	@Override
	public boolean readFromDB() {
		// This Class is a template
		return false;
	}

	@Override
	public String toString() {
		StringBuilder response = new StringBuilder();
		// Unlike device and group targets, a command target reports no desiredState.
		switch (objectType) {
		case device:
			response.append("Switch device " + objectToUse.toString() + " to " + String.valueOf(desiredState));
			break;
		case deviceGroup:
			response.append("Switch device group " + objectToUse.toString() + " to " + String.valueOf(desiredState));
			break;
		case command:
			response.append("Run command " + objectToUse.toString());
			break;

		default:
			break;
		}

		// The format is chosen by whether executionTimestamp is set, not by schedulingType. The minute
		// is not zero-padded, so 7:05 prints as "7:5".
		if (executionTimestamp != null)
			response.append(" at " + executionTimestamp.getTime().toLocaleString());
		else
			response.append(" on days " + toStringFromDaysArray() + " at " + String.valueOf(hour) + ":" + String.valueOf(getMinute()));

		return response.toString();
	}

}
