/*
 * Holds a room's id, name, sensor readings and the time motion was last detected. The room moves
 * over the network as a ";ri"-joined record that DeviceTemplate embeds inside each device string.
 * The class also turns the motion time into a validity check and into a short value-and-unit pair
 * for display.
 */
package com.evlevia.homecontrol.common;

import java.util.Calendar;

public abstract class RoomTemplate {
	protected long id;
	Calendar lastActivity; // Time when motion was last detected in the room
	protected String name;
	protected double temperature;
	protected double humidity;
	protected double brightness;

	public static final int invalidTemperatureValue = 99999;
	public static final int invalidHumidityValue = 99999;
	public static final int invalidBrightnessValue = 99999;
	public static final int invalidTimeout = 120;
	
	public long getId() {return id;}
	public void setId(long id) {this.id = id;}
	public Calendar getLastActivity() { return lastActivity; }
	public void setLastActivity(Calendar lastActivity) { this.lastActivity = lastActivity; }
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	public void setTemperature(double t) {this.temperature = t;}
	public double getTemperature() {return temperature;}	
	public void setHumidity(double h){this.humidity = h;}
	public double getHumidity(){return humidity;}
	public double getBrightness() {return brightness;}
	public void setBrightness(double brightness) {this.brightness = brightness;}

	
	public String toString(){return name;}
	public static final String networkSeparatorInternal = ";ri";
	public static final String networkSeparatorExternal = ";re";
	/**
	 * The record is "id;riname;ritemp;rihum;ribright;ri", followed by the motion time in
	 * milliseconds only when that time is set and positive.
	 */
	public String toNetworkString() {
		StringBuilder builder = new StringBuilder();		
		builder.append(getId() + networkSeparatorInternal);
		builder.append(getName() + networkSeparatorInternal);
		builder.append(getTemperature() + networkSeparatorInternal);
		builder.append(getHumidity() + networkSeparatorInternal);
		builder.append(getBrightness() + networkSeparatorInternal);
		// When the timestamp is left off, the record ends with ";ri". split() then drops the empty
		// last field, so fromNetworkString finds no field 5.
		if (getLastActivity() != null && getLastActivity().getTimeInMillis()>0) builder.append(getLastActivity().getTimeInMillis());		
		return builder.toString();
	}
	/**
	 * The id and name are required, and a bad id throws to the caller. Each later field is parsed
	 * on its own, and a parse failure or a missing field is ignored. An ignored field keeps its
	 * previous value.
	 */
	public void fromNetworkString(String roomParameterArray){
		String[] split = roomParameterArray.split(networkSeparatorInternal);
		setId(Long.parseLong(split[0]));
		setName(split[1]);
		if (split.length > 1){
			try{setTemperature(Double.parseDouble(split[2]));}catch (Exception e){}
			try{setHumidity(Double.parseDouble(split[3]));}catch (Exception e){}
			try{setBrightness(Double.parseDouble(split[4]));}catch (Exception e){}
			try{Calendar cal = Calendar.getInstance();cal.setTimeInMillis(Long.parseLong(split[5]));setLastActivity(cal);}catch (Exception e){}				
		}		
	}

	/**
	 * Two rooms are equal when both names are non-null and match, or else when both ids are the
	 * same non-zero value.
	 */
	public boolean equals (Object whatToCompare) {		
		RoomTemplate rt = (RoomTemplate) whatToCompare;		
		if (name != null && rt.getName() != null && name.equals(rt.getName()))
			return true;		
		else if (id != 0 && id == rt.id)
				return true;
		else return false;
	}
	
	public boolean hasValidMotionData(){
		// Checks whether the last activity lies in the past and is not older than the limit
		Calendar now = Calendar.getInstance();
		Calendar cal = getLastActivity();
		// 1000*60*60*24*30*3 = 7,776,000,000 ms, which is 90 days. The long literal keeps the
		// product from overflowing int.
		long limit = 1000L*60*60*24*30*3;	// 3 months
		// A motion time in the future or 90 days or more in the past is invalid.
		if (now == null || cal == null || now.getTimeInMillis() < cal.getTimeInMillis() || Math.abs(now.getTimeInMillis() - cal.getTimeInMillis()) >= limit)
			return false;
		else return true;		
	}
	/**
	 * When no motion time is set, or it is not in the past, both entries stay null.
	 */
	public String[] getLastActivityDisplayable(){
		// 1st in array -> Value
		// 2nd in array -> Unit
		String[] returnString = new String[2];
		Calendar now = Calendar.getInstance();
		Calendar cal = getLastActivity();		
		// Both times are cut to whole seconds before subtracting, and the divisions below are
		// integer divisions that round down.
		if (cal != null && now.getTimeInMillis() > cal.getTimeInMillis()){
			// Value: difference between time stamps in seconds
			long distance = now.getTimeInMillis()/1000 - cal.getTimeInMillis()/1000;	
			// 45 s gives "45","s"; 150 s gives "2","m"; 7200 s gives "2","h"; 90000 s gives
			// "1","d". Minutes are used up to 5999 s, so hours start at 1.
			if (distance < 120){
				returnString[0] = String.valueOf(distance);
				returnString[1] = "s";
			} else if (distance >= 120 && distance < 6000){
				returnString[0] = String.valueOf(Math.round(distance/60));
				returnString[1] = "m";
			} else if (distance >= 6000 && distance < 86400){
				returnString[0] = String.valueOf(Math.round(distance/60/60));
				returnString[1] = "h";
			} else{
				returnString[0] = String.valueOf(Math.round(distance/60/60/24));
				returnString[1] = "d";
			}			
		}
		return returnString;
	}
}
