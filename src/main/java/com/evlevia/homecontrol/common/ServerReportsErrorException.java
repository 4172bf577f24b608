/*
 * Checked exception that carries an error message reported by the server.
 */
package com.evlevia.homecontrol.common;

public class ServerReportsErrorException extends Exception {
	
	public ServerReportsErrorException(String message) {
		super(message);
	}

}
