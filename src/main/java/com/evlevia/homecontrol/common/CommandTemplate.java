package com.evlevia.homecontrol.common;

import com.evlevia.homecontrol.client.TcpClient;

/**
 * Base for commands sent to a device. CRUD methods return false here.
 */
public abstract class CommandTemplate implements CommonInterface{
	/**
	 * Values for commandType. commandTypeOther (2) covers everything that is not power on or off.
	 */
	public static final int commandTypePowerOn = 0;
	public static final int commandTypePowerOff = 1;
	public static final int commandTypeOther = 2;
	
	protected String name;
	protected String signalName;
	protected int commandType;
	protected DeviceTemplate device = null;
	protected int carrierType;
	private long id;
	
	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}

	public int getCarrierType() {
		return carrierType;
	}	
	public void setCarrierType(int carrierType) {
		this.carrierType = carrierType;
	}	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}	
	public String getSignalName() {
		return signalName;
	}	
	public void setSignalName(String signalName) {
		this.signalName = signalName;
	}	
	public int getCommandType() {
		return commandType;
	}	
	public void setCommandType(int commandType) {
		this.commandType = commandType;
	}	
	public DeviceTemplate getDevice() {
		return device;
	}	
	public void setDevice(DeviceTemplate device) {
		this.device = device;
	}	
	

	/**
	 * Needs the device's room to be non-null whenever a device is set.
	 */
	public String toString(){
		String response = "Command: ";
		if (getDevice() != null)
			response += getDevice().getRoom().getName() + "." + getDevice().getName() + ", ";
		response += "commandName: " + getName() + ", signalName: " + getSignalName() + ", carrierType: " + String.valueOf(getCarrierType()) + ", commandType: " + String.valueOf(getCommandType());
		return response;
	}

	
	/**
	 * Specific constructor: Creates a new command object
	 * @param device - Device for which this command is valid
	 */
	public CommandTemplate(DeviceTemplate device) {
		this.device=device;
	}
	/**
	 * Specific constructor: Creates a new command object
	 * @param d - Device for which this command is valid
	 * @param commandName 
	 */	
	public CommandTemplate(DeviceTemplate d, String commandName) {
		// readFromDB() runs inside the constructor. An override therefore runs before the
		// subclass's own field initializers.
		this.device = d;
		this.name = commandName;
		readFromDB();
	}
	/**
	 * Default constructor
	 */
	public CommandTemplate(){
		
	}
	
	public static final String networkSeparatorInternal = ";ci";
	public static final String networkSeparatorExternal = ";ce";
	/**
	 * Field order is name, id, signalName, commandType, carrierType, then optionally
	 * "room.device". fromNetworkString reads them back by position, so both methods must change
	 * together.
	 */
	public String toNetworkString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getName() + networkSeparatorInternal);		
		builder.append(getId() + networkSeparatorInternal);
		builder.append(getSignalName() + networkSeparatorInternal);
		builder.append(getCommandType() + networkSeparatorInternal);
		builder.append(String.valueOf(getCarrierType()));		
		if (getDevice() != null)
			builder.append(networkSeparatorInternal + getDevice().getRoom().getName() + "." + getDevice().getName());	
		return builder.toString();		
	}
	
	public void fromNetworkString(String string) {
		// split() takes a regex; the separator has no special characters, so it matches literally.
		// Trailing empty fields are dropped, which can shorten the array.
		String[] parameters = string.split(networkSeparatorInternal);		
		setName(parameters[0]);
		setId(Long.parseLong(parameters[1]));
		setSignalName(parameters[2]);
		setCommandType(Integer.parseInt(parameters[3]));
		setCarrierType(Integer.parseInt(parameters[4]));		
		// A device already set is kept. Otherwise it is looked up by the room and device names.
		if (device == null && parameters.length > 5){	// Only resolve the device if it is not set yet
			// The dot is escaped because split() treats its argument as a regex. A room or device
			// name containing "." yields more than two parts.
			setDevice(resolveDevice(parameters[5].split("\\.")));
		}
	}

	/**
	 * Looks up a device by room and device name. A client asks the server through its TcpClient.
	 */
	protected DeviceTemplate resolveDevice(String[] location) {
		return TcpClient.getInstance().getDevice(location);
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
	 * id and the device's identity are not compared. Assumes a CommandTemplate argument and
	 * non-null name, signalName and device.
	 */
	public boolean equals (Object whatToCompare) {		
		CommandTemplate ct = (CommandTemplate) whatToCompare;		
		if (!name.equals(ct.getName()))
			return false;		
		if (!signalName.equals(ct.getSignalName()))
			return false;		
		if (commandType != ct.getCommandType())
			return false;		
		if (!device.equals(ct.getDevice()))
			return false;		
		if (carrierType != ct.getCarrierType())
			return false;		
		return true;
	}
}
