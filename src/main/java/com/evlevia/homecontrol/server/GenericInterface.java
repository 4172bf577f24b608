/*
 * A contract for objects identified by a numeric id, read and written through a getter and setter.
 */
package com.evlevia.homecontrol.server;

public interface GenericInterface {
	
	public void setId(long id);
	public long getId();

}
