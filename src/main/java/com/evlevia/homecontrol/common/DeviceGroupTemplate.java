/*
 * Models a named group of devices and moves it over the network as one text record.
 * toNetworkString writes the id, then the name, each followed by ";dgi", then each device's own
 * network string joined by ";dgm". fromNetworkString splits on the same separators and rebuilds
 * each device through Device.getByNetworkString. The two methods therefore depend on
 * DeviceTemplate keeping its own encoding free of ";dgi" and ";dgm".
 */
package com.evlevia.homecontrol.common;

import com.evlevia.homecontrol.server.Device;
import com.evlevia.homecontrol.server.Miscellaneous;

import java.util.ArrayList;

public abstract class DeviceGroupTemplate {
	long id;
	String name;
	ArrayList<DeviceTemplate> devices;
	public static final String networkSeparatorInternal = ";dgi";
	public static final String networkSeparatorExternal = ";dge";
	public static final String networkSeparatorDevices = ";dgm";

	public long getId() { return id; }
	public void setId(long id) {this.id = id;}
	public String getName() { return name; }
	public void setName(String name) {this.name = name;}
	public ArrayList<DeviceTemplate> getDevices() {return devices; }
	public void setDevices(ArrayList<DeviceTemplate> devices) {this.devices = devices;}
	
	public String toString(){return getName();}
	public String toNetworkString(){		
		StringBuilder response = new StringBuilder();
		response.append(getId() + networkSeparatorInternal);
		response.append(getName() + networkSeparatorInternal);
		
		// With two devices the record is "id;dginame;dgidev1;dgmdev2". The trailing removal cuts
		// networkSeparatorInternal.length() characters, which matches the four-character ";dgm".
		for (DeviceTemplate dt : getDevices())
			response.append(dt.toNetworkString() + networkSeparatorDevices);
		
		// Get rid of last separator if necessary
		if (getDevices().size()>0) 
			response.delete(response.length()-networkSeparatorInternal.length(), response.length());

		return response.toString(); 
	}
	
	/**
	 * Any failure, such as a missing or non-numeric id, is caught and logged at level 1. Fields
	 * already set before the failure keep their new values.
	 */
	public void fromNetworkString(String networkString){
		try{
			String[] parameters = networkString.split(networkSeparatorInternal);
			setId(Long.parseLong(parameters[0]));
			setName(parameters[1]);
			// An empty group ends in a separator, and split() drops that empty field. devices then
			// stays empty.
			devices = new ArrayList<DeviceTemplate>();
			if (parameters.length > 2 && parameters[2] != null && parameters[2].length() > 0){
				for (String s : parameters[2].split(networkSeparatorDevices)){
					DeviceTemplate d = Device.getByNetworkString(s);					
					devices.add(d);	
				}
			}
		}catch(Exception e){
			Miscellaneous.logEvent("Exception in DeviceGroupTemplate->fromNetworkString():", 1);
			e.printStackTrace();
		}
	}

	/**
	 * Returns null in every case, so callers must handle a null group.
	 */
	public static DeviceGroupTemplate getById(long id){
		return null;
	}
}
