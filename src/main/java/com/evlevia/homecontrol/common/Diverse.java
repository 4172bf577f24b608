/*
 * Provides helpers shared by client and server: it splits a protocol message into parameters by
 * choosing a separator from the message's prefix, and it converts between booleans and the 1/0
 * form used in network strings.
 */
package com.evlevia.homecontrol.common;

import com.evlevia.homecontrol.server.Miscellaneous;

public class Diverse {
	
	public final static String networkSeparatorCommunication = ";commSep";
	/**
	 * Parameters are the text after the first ':'. Without a ':', indexOf gives -1, so the whole
	 * message is split. The RUN and RELAY prefixes are tested before the general COMMAND case
	 * because they also start with "COMMAND".
	 */
	public static String[] getParameters (String message) {
		if (message.startsWith("COMMAND")) { 
			if (message.startsWith("COMMAND.RUN") | message.startsWith("COMMAND.RELAY"))
				return message.substring(message.indexOf(":") + 1).split(networkSeparatorCommunication);
			else return message.substring(message.indexOf(":") + 1).split(CommandTemplate.networkSeparatorExternal);
		}
		else if (message.startsWith("DEVICE")) return message.substring(message.indexOf(":") + 1).split(DeviceTemplate.networkSeparatorExternal);
		else if (message.startsWith("ROOM")) return message.substring(message.indexOf(":") + 1).split(RoomTemplate.networkSeparatorExternal);
		else if (message.startsWith("RULE")) return message.substring(message.indexOf(":") + 1).split(RoomTemplate.networkSeparatorExternal);	// TODO: Setup separators
		else if (message.startsWith("SCHEDULE")) return message.substring(message.indexOf(":") + 1).split(";se");
		else if (message.startsWith("USER")) return message.substring(message.indexOf(":") + 1).split(";ue");
		// Messages with no recognised prefix are split on a plain ';'.
		return message.substring(message.indexOf(":") + 1).split(";");
	}
	public static int boolToInt(boolean in){if (in){ return 1;}else{return 0;}}
	/**
	 * Only 0 and 1 are valid. Any other value is logged at level 3 and treated as false.
	 */
	public static boolean intToBool(int in){
		if (in == 0){return false;}
		else if (in == 1){return true;}
		else Miscellaneous.logEvent("Error transforming int to bool.", 3);
		return false;
	}
}
