package com.evlevia.homecontrol.server;

/**
 * Sensors that receive values pushed to them instead of polling.
 */
public interface SensorSubscribable {

	// Implementing class has to do whatever it wants with new values through this method
	public void notifyOfNewValues(Object data);
	
	// Returns true if successful request
	public boolean requestUpdates();
	
}
