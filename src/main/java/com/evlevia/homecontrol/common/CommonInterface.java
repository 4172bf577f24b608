/*
 * Declares create, change, delete and readFromDB, each reporting success as a boolean.
 */
package com.evlevia.homecontrol.common;

public interface CommonInterface {
	public boolean create();
	public boolean change();
	public boolean delete();
	public boolean readFromDB();
}
