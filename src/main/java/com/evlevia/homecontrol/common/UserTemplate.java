/*
 * Represents a user with id, username, email, identifier, at-home flag and last-update time. It
 * converts to and from a ';ui'-separated network string of five fields, which leaves out
 * lastUpdate.
 */
package com.evlevia.homecontrol.common;

import java.util.Calendar;

/**
 * An instance of this Class 
 * is a User
 */
public abstract class UserTemplate {
	protected long id;
	protected String username;
	protected String emailAddress;
	protected String userIdentifier;
	protected boolean atHome;
	protected Calendar lastUpdate;

	
	public String getUsername() {
		return username;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getUserIdentifier() {
		return userIdentifier;
	}

	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	public void setAtHome(boolean atHome) {
		this.atHome = atHome;
	}
	
	public boolean isAtHome(){
		return atHome;
	}

	public Calendar getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Calendar lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	/**
	 * Creates a new Calendar from epoch milliseconds instead of reusing the current one, so a
	 * Calendar that was passed in earlier is not changed.
	 */
	public void setLastUpdate(long timestamp) {
		lastUpdate = Calendar.getInstance();
		this.lastUpdate.setTimeInMillis(timestamp);
	}
	
	/**
	 * The String to display as Username
	 * should be just the Username
	 */
	@Override
	public String toString(){
		return getUsername();
	}
	
	public static final String networkSeparatorInternal = ";ui";
	public static final String networkSeparatorExternal = ";ue";
	public static final String passwordMaskString = "<passwordMasked>";
	
	/**
	 * Fields are written as id, username, email, identifier and atHome, matching indexes 0 to 4 in
	 * fromNetworkString; a null field is written as the text "null".
	 */
	public String toNetworkString() {
		StringBuilder returnString = new StringBuilder();
		returnString.append(String.valueOf(getId()) + networkSeparatorInternal);
		returnString.append(getUsername() + networkSeparatorInternal);
		returnString.append(getEmailAddress() + networkSeparatorInternal);
		returnString.append(getUserIdentifier() + networkSeparatorInternal);
		returnString.append(String.valueOf(isAtHome()));
		return returnString.toString();
	}
	
	/**
	 * Fewer than five fields throws ArrayIndexOutOfBoundsException and a non-numeric id throws
	 * NumberFormatException, both passed to the caller; Boolean.parseBoolean gives false for
	 * anything but "true", ignoring case.
	 */
	public void fromNetworkString(String userParameterArray) {
		String[] split = userParameterArray.split(networkSeparatorInternal);
		setId(Long.parseLong(split[0]));
		setUsername(split[1]);
		setEmailAddress(split[2]);
		setUserIdentifier(split[3]);
		setAtHome(Boolean.parseBoolean(split[4]));
	}
}
