/*
 * Holds one switchable device: its codes, on/off state, room, protection flag and the carrier
 * types it supports. The device moves between client and server as text. toNetworkString writes
 * the fields in a fixed order joined by ";di", embeds the room's own ";ri"-joined record, and
 * lists the capabilities joined by ";dc". fromNetworkString reads the fields back by position.
 * When the device has no room yet, it builds a server Room from that record and adds this device
 * to the room's list. The persistence and switching methods here all return false.
 */
package com.evlevia.homecontrol.common;

import com.evlevia.homecontrol.server.Device;
import com.evlevia.homecontrol.server.Miscellaneous;
import com.evlevia.homecontrol.server.Room;

import java.util.ArrayList;

public abstract class DeviceTemplate implements CommonInterface{
	public static final int carrierTypeRadio433 = 0;
	public static final int carrierTypeInfrared = 1;
	public static final int carrierTypeOrviboS20 = 2;
	public static final int maximumUnitCodesPerHouseCode = 5;

	protected long id;
	protected String name;
	protected String houseCode;
	protected String unitCode;
	protected boolean state;
	protected RoomTemplate room;
	protected ArrayList<Integer> carrierTypeCapabilities = new ArrayList<Integer>();
	protected boolean protectedStatus;

	public ArrayList<Integer> getCarrierTypeCapabilities() {return carrierTypeCapabilities;}
	/**
	 * Joins the capabilities with commas. For example, [0, 2] gives "0,2", and an empty list gives
	 * "".
	 */
	public String getCarrierTypeCapabilitiesAsString() {
		String returnString="";
		for (int capability : getCarrierTypeCapabilities())
			returnString+=String.valueOf(capability) + ",";
		// Drop the trailing comma, if any
		if (returnString.length() > 0)
			returnString = returnString.substring(0,returnString.length()-1);
		return returnString;
	}
	public void setCarrierTypeCapabilities(ArrayList<Integer> carrierTypeCapabilities) {this.carrierTypeCapabilities = carrierTypeCapabilities;}
	public boolean isProtectedStatus() {return protectedStatus;}
	public void setProtectedStatus(boolean protectedStatus) {this.protectedStatus = protectedStatus;}
	public RoomTemplate getRoom() {return room;}	
	public void setRoom(RoomTemplate room) {this.room = room;}	
	public void setId(long id) {this.id = id;}	
	public long getId() {return id;}	
	public String getName() {return name;}
	/**
	 * Names containing ';' are rejected because ';' begins every network separator, and a name
	 * with it could break splitting.
	 */
	public void setName(String name) throws Exception{if (!name.contains(";")) this.name = name; else throw new Exception("deviceNameMustNotContain \";\"");}
	public String getHouseCode() {return houseCode;}
	public void setHouseCode(String houseCode) {this.houseCode = houseCode;}
	public String getUnitCode() {return unitCode;}
	public void setUnitCode(String unitCode) {this.unitCode = unitCode;}	
	public boolean getState() {return state;}
	public void setState(boolean state) {this.state = state;}

	
	public String toString(){return getName() + ";" + getHouseCode() + ";" + getUnitCode() + ";" + String.valueOf(getState());}
	
	public static final String networkSeparatorInternal = ";di";
	public static final String networkSeparatorExternal = ";de";
	public static final String networkSeparatorCarrierCapabilities = ";dc";
	/**
	 * Field order here must match the indexes read in fromNetworkString. State is written as 1 or
	 * 0, and the protection flag as "true" or "false".
	 */
	public String toNetworkString(){		
		StringBuilder response = new StringBuilder();
		response.append(getId() + networkSeparatorInternal);
		response.append(getName() + networkSeparatorInternal);
		response.append(getHouseCode() + networkSeparatorInternal);
		response.append(getUnitCode() + networkSeparatorInternal);
		response.append(String.valueOf(Diverse.boolToInt(getState())) + networkSeparatorInternal);
		response.append(getRoom().toNetworkString() + networkSeparatorInternal);
		response.append(String.valueOf(isProtectedStatus()) + networkSeparatorInternal);
		for(int i : getCarrierTypeCapabilities())
			response.append(String.valueOf(i) + networkSeparatorCarrierCapabilities);
		// Removes the last ";dc". With no capabilities, it removes the three characters just
		// before, which form the ";di" written after the protection flag.
		response.delete(response.length()-networkSeparatorCarrierCapabilities.length(), response.length());
		
		return response.toString(); 
	}
	
	/**
	 * Capabilities come after id, name, house code, unit code, state, room and protection flag,
	 * which occupy positions 0 to 6.
	 */
	protected static final int deviceCapabilityIndex = 7;
	/**
	 * Any exception, including a name with ';' or a missing field, is caught and logged at level
	 * 1. Fields set before the failure keep their values.
	 */
	public void fromNetworkString(String s){	
		try{
			String[] parameters = s.split(networkSeparatorInternal);
			setId(Long.parseLong(parameters[0]));
			setName(parameters[1]);
			setHouseCode(parameters[2]);
			setUnitCode(parameters[3]);
			setState(Diverse.intToBool(Integer.parseInt(parameters[4])));			
			// A room that is already set is kept, and the room record in the string is then
			// ignored. The casts require this object to be a server Device.
			if (room == null){
				room = new Room();
				room.fromNetworkString(parameters[5]);
				// contains() works through equals, so an equal device already in the room's list
				// is not added again.
				if (!((Room)room).getDeviceList().contains(this))
					((Room)room).getDeviceList().add((Device)this);
			}			
			setProtectedStatus(Boolean.parseBoolean(parameters[6]));
			// The existing capability list is cleared and refilled, not replaced.
			getCarrierTypeCapabilities().clear();
			for (String cap : parameters[deviceCapabilityIndex].split(networkSeparatorCarrierCapabilities))
				getCarrierTypeCapabilities().add(Integer.parseInt(cap));
		}catch(Exception e){
			Miscellaneous.logEvent("Exception in DeviceTemplate->fromNetworkString():", 1);
			e.printStackTrace();
		}
	}

	
	public boolean switchDevice(boolean onOrOff) throws ServerReportsErrorException {
		return false;
	}
	public boolean create() {		
		return false;
	}
	public boolean change() {		
		return false;
	}
	public boolean delete() {		
		return false;
	}
	public boolean readFromDB() {		
		return false;
	}
	
	/**
	 * Compares name, codes, state and room, and compares capabilities as sets: sizes must match
	 * and each side must contain every entry of the other. The id and the protection flag are not
	 * compared.
	 */
	public boolean equals (Object whatToCompare) {		
		DeviceTemplate dt = (DeviceTemplate) whatToCompare;		
		if (!name.equals(dt.getName()))
			return false;		
		if (!houseCode.equals(dt.getHouseCode()))
			return false;		
		if (!unitCode.equals(dt.getUnitCode()))
			return false;		
		if (state != dt.getState())
			return false;		
		if (!room.equals(dt.getRoom()))
			return false;
		if (carrierTypeCapabilities.size() != dt.getCarrierTypeCapabilities().size())
			return false;		
		for (int cap : carrierTypeCapabilities)
			if (!dt.getCarrierTypeCapabilities().contains(cap))
				return false;		
		for (int dtCap : dt.getCarrierTypeCapabilities())
			if (!getCarrierTypeCapabilities().contains(dtCap))
				return false;
		return true;
	}
}
