/*
 * Models a home-automation rule as a list of triggers and a list of actions, renders it as
 * readable text, and converts it to and from a delimited network string. RuleTemplate holds the
 * id, name, activation flag and both lists, and the nested trigger and action classes each keep a
 * back-reference to their rule. Serialization nests three layers: ";ri" joins the rule's name, id,
 * trigger block and action block; ";rte" and ";rae" join the entries in each block; ";rti" and
 * ";rai" join the fields of one entry. fromNetworkString reverses these layers and rebuilds both
 * lists. toString looks up user, device, group and room ids on the server, so its text depends on
 * what those lookups return.
 */
package com.evlevia.homecontrol.common;

import com.evlevia.homecontrol.server.Device;
import com.evlevia.homecontrol.server.DeviceGroup;
import com.evlevia.homecontrol.server.Miscellaneous;
import com.evlevia.homecontrol.server.Room;
import com.evlevia.homecontrol.server.User;

import java.util.ArrayList;

/**
 * Abstract, so a concrete subclass is needed to build a rule; the constructor gives every instance
 * two empty, non-null lists.
 */
public abstract class RuleTemplate {
	protected long id;
	protected String name;
	protected boolean activated;
	
	/**
	 * Order here is the order used by toString and by the serialized trigger block; actions also
	 * carry their own executionOrder field.
	 */
	protected ArrayList<RuleTriggerTemplate> triggerList;
	protected ArrayList<RuleActionTemplate> actionList;
	
	/**
	 * One condition of a rule: a measured quantity or presence state, compared by the direction
	 * code against value, with object naming what is measured.
	 */
	public static class RuleTriggerTemplate {
		public enum Enum_ObjectType {
			brightness,
			humidity,
			temperature,
			users,
			motion,
			dateTime
		}
		
		RuleTemplate parentRule;
		Enum_ObjectType objectType;
		
		// for users: "0" (nobody), "-1" (anybody) or a comma-separated list of user ids
		protected String object;
		protected String direction; // higher=ht;equals=eq or lower=lt; lower equal = le; higher equal = he 
		protected int value;
		
		/**
		 * The internal separator joins the four fields of one trigger; the external one joins
		 * whole triggers inside the rule's trigger block.
		 */
		public static final String networkSeparatorTriggerInternal = ";rti";
		public static final String networkSeparatorTriggerExternal = ";rte";
		
		public RuleTriggerTemplate() {
			
		}
		
		public RuleTemplate getParentRule() {
			return parentRule;
		}
		public void setParentRule(RuleTemplate parentRule) {
			this.parentRule = parentRule;
		}
		public Enum_ObjectType getObjectType() {
			return objectType;
		}
		public void setObjectType(Enum_ObjectType objectType) {
			this.objectType = objectType;
		}
		public String getObject() {
			return object;
		}
		public void setObject(String object) {
			this.object = object;
		}
		public String getDirection() {
			return direction;
		}
		public void setDirection(String direction) {
			this.direction = direction;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
		
		/**
		 * Maps the two-letter direction code to words, for example "le" becomes "lower or equal
		 * to"; any other code yields "Invalid operator." rather than an exception.
		 */
		protected static String operatorToString(String operator) {
			if (operator.equals("ht")) {
				return "higher than";
			} else if (operator.equals("eq")) {
				return "equals";
			} else if (operator.equals("lt")) {
				return "lower than";
			} else if (operator.equals("le")) {
				return "lower or equal to";
			} else if (operator.equals("he")) {
				return "higher or equal to";
			}
			return "Invalid operator.";
		}
		
		@Override
		public String toString() {
			StringBuilder returnString = new StringBuilder();
			
			switch (getObjectType()) {
			case brightness:
				returnString.append("brightness " + operatorToString(direction) + " " + Math.round(getValue()));
				break;
			case humidity:
				returnString.append("humidity " + operatorToString(direction) + " " + Math.round(getValue()));
				break;
			case temperature:
				returnString.append("temperature " + operatorToString(direction) + " " + Miscellaneous.getUnifiedTemperatureString(getValue()));
				break;
			case users:
				// "0" and "-1" are checked first, so they never reach the id parsing below.
				if (object.equals("0")) {
					returnString.append("nobody is home");
				} else if (object.equals("-1")) {
					returnString.append("anybody is home");
				} else {
					// A single id such as "3" with value 1 renders as "user alice is at home" when
					// user 3 has a name, or as "user 3 is at home" otherwise.
					String[] userIds = object.trim().split(",");
					if (userIds.length == 1) {								
						returnString.append("user ");
						User u = User.getById(Long.parseLong(userIds[0]));
						// Falls back to the raw id text when the lookup finds nothing, finds id 0,
						// or finds an empty username.
						if (u != null && u.getId() != 0 && u.getUsername() != null && u.getUsername().length() > 0) {
							returnString.append(u.getUsername());
						} else {
							returnString.append(String.valueOf(userIds[0]));
						}
						// Only 0 and 1 add a suffix; any other value leaves the sentence as just
						// the user's name.
						if (value == 0) {
							returnString.append(" is not at home");
						} else if (value == 1) {
							returnString.append(" is at home");
						}
					}
					else if (userIds.length > 1) {
						returnString.append("Users ");
						// Each id is joined with " and ", so "3,5" first gives "Users alice and
						// bob and ", and the trailing separator is cut off below.
						for (String userId : object.split(",")) {
							User u = User.getById(Long.parseLong(userId));
							if (u != null && u.getId() != 0 && u.getUsername() != null && u.getUsername().length() > 0) {
								returnString.append(u.getUsername() + " and ");
							} else {
								returnString.append(userId + " and ");
							}				
						}
						// Removes the last " and ", leaving for example "Users alice and bob"
						// before the "are at home" suffix.
						returnString = new StringBuilder(returnString.toString().substring(0, returnString.length() - " and ".length()));
						if (value == 0) {
							returnString.append(" are not at home");
						} else if (value == 1) {
							returnString.append(" are at home");
						}
					}
				}
				break;
			case motion:
				returnString.append("last motion " + operatorToString(direction) + " " + Math.round(getValue()) + " seconds ago");
				break;
			// dateTime triggers render as empty text, so the rule text shows only the surrounding
			// " and " joins for them.
			case dateTime:
				break;
			default:
				break;
			}
			
			return returnString.toString();
		}
		
		/**
		 * Writes the fields as type, object, direction, value; for example a users trigger with
		 * object "3,5", direction "eq" and value 1 gives "users;rti3,5;rtieq;rti1". A null object
		 * or direction is written as the text "null".
		 */
		public String toNetworkString() {
			return objectType + networkSeparatorTriggerInternal + 
				object + networkSeparatorTriggerInternal + 
				direction + networkSeparatorTriggerInternal + 
				String.valueOf(value);
		}
		
		/**
		 * Expects at least four fields, with a parsable integer as the fourth. An unknown type
		 * name leaves objectType as it was, and the remaining fields are still read.
		 */
		public void fromNetworkString(String ruleTriggerParameterArray) {
			String[] split = ruleTriggerParameterArray.split(RuleTemplate.RuleTriggerTemplate.networkSeparatorTriggerInternal);
			
			if (split[0].equals("brightness")) {
				setObjectType(Enum_ObjectType.brightness);
			} else if (split[0].equals("humidity")) {
				setObjectType(Enum_ObjectType.humidity);
			} else if (split[0].equals("temperature")) {
				setObjectType(Enum_ObjectType.temperature);
			} else if (split[0].equals("users")) {
				setObjectType(Enum_ObjectType.users);
			} else if (split[0].equals("motion")) {
				setObjectType(Enum_ObjectType.motion);
			} else if (split[0].equals("dateTime")) {
				setObjectType(Enum_ObjectType.dateTime);
			}
			
			setObject(split[1]);
			setDirection(split[2]);
			setValue(Integer.parseInt(split[3]));
		}
	}
	
	/**
	 * One step of a rule's response; object holds an id, a command text or a room selector
	 * depending on objectType, and value holds the target state or a duration.
	 */
	public static class RuleActionTemplate {	
		public enum Enum_ObjectType {
			device,deviceGroup,command,switchRoom,switchAll,temperature,blinds,wait
		}
		
		RuleTemplate parentRule;
		/**
		 * Written as the first field of the network string and read back from it, so it survives a
		 * round trip.
		 */
		int executionOrder; // default: 0 
		Enum_ObjectType objectType;
		protected String object;
		protected int value;
		
		public static final String networkSeparatorActionInternal = ";rai";
		public static final String networkSeparatorActionExternal = ";rae";
		
		public RuleActionTemplate() {
		}
		
		public RuleTemplate getParentRule() {
			return parentRule;
		}
		public void setParentRule(RuleTemplate parentRule) {
			this.parentRule = parentRule;
		}
		public int getExecutionOrder() {
			return executionOrder;
		}
		public void setExecutionOrder(int executionOrder) {
			this.executionOrder = executionOrder;
		}
		public Enum_ObjectType getObjectType() {
			return objectType;
		}
		public void setObjectType(Enum_ObjectType objectType) {
			this.objectType = objectType;
		}
		public String getObject() {
			return object;
		}
		public void setObject(String object) {
			this.object = object;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}

		@Override
		public String toString() {
			StringBuilder returnString = new StringBuilder();
			
			switch (getObjectType()) {
			case command:
				returnString.append("execute command " + getObject());
				break;
			case deviceGroup:
				// The group name is read without a null check on the lookup result, unlike the
				// device case below.
				DeviceGroupTemplate dg = DeviceGroup.getById(Long.parseLong(getObject()));
				returnString.append("switch deviceGroup " + dg.getName() + " to " + String.valueOf(getValue()));
				break;
			case device:
				// A missing device still renders, showing the raw id as "switch invalid device
				// 12".
				Device d = Device.getById(Long.parseLong(getObject()));
				if (d != null) {
					returnString.append("switch device " + d.getName());
				} else {
					returnString.append("switch invalid device " + getObject() + " ");
				}
				returnString.append(" to " + String.valueOf(getValue()));
				break;
			case switchAll:
				returnString.append("switch all devices to " + String.valueOf(getValue()));
				break;
			case switchRoom:
				RoomTemplate r = Room.getById(Long.parseLong(getObject()));
				returnString.append("switch room " + r.getName() + " to " + String.valueOf(getValue()));
				break;
			case temperature:
				returnString.append("set temperature ");
				// An object of "room=Kitchen" adds "in room Kitchen", using the text after the
				// first "=". Any other object adds no location.
				if (object.startsWith("room=")) {
					returnString.append("in room " + object.substring(object.indexOf("=") + 1));
				}
				returnString.append(" to " + Miscellaneous.getUnifiedTemperatureString(getValue()));
				break;
			case blinds:
				returnString.append("set blinds to " + String.valueOf(getValue()));
				break;
			case wait:
				// The value is read directly as a millisecond count; for example 500 gives "wait
				// for 500 milliseconds".
				returnString.append("wait for " + String.valueOf(value) + " milliseconds");
				break;
			default:
				break;
			}
			
			return returnString.toString();
		}
		
		/**
		 * Puts executionOrder first, then type, object and value; for example order 0 switching
		 * device 12 to 1 gives "0;raidevice;rai12;rai1".
		 */
		public String toNetworkString() {
			return String.valueOf(executionOrder) + networkSeparatorActionInternal  + 
			objectType + networkSeparatorActionInternal + 
			object + networkSeparatorActionInternal + 
			String.valueOf(value);
		}
		
		/**
		 * Field positions match toNetworkString: split[0] is the order, split[1] the type,
		 * split[2] the object and split[3] the value. Both numeric fields must parse, and an
		 * unknown type name leaves objectType unchanged.
		 */
		public void fromNetworkString(String ruleActionParameterArray) {
			String[] split = ruleActionParameterArray.split(RuleTemplate.RuleActionTemplate.networkSeparatorActionInternal);
			
			setExecutionOrder(Integer.parseInt(split[0]));
			
			if (split[1].equals("device")) {
				setObjectType(Enum_ObjectType.device);
			} else if (split[1].equals("deviceGroup")) {
				setObjectType(Enum_ObjectType.deviceGroup);
			} else if (split[1].equals("command")) {
				setObjectType(Enum_ObjectType.command);
			} else if (split[1].equals("switchAll")) {
				setObjectType(Enum_ObjectType.switchAll);
			} else if (split[1].equals("switchRoom")) {
				setObjectType(Enum_ObjectType.switchRoom);
			} else if (split[1].equals("temperature")) {
				setObjectType(Enum_ObjectType.temperature);
			} else if (split[1].equals("blinds")) {
				setObjectType(Enum_ObjectType.blinds);
			} else if (split[1].equals("wait")) {
				setObjectType(Enum_ObjectType.wait);
			}
			
			setObject(split[2]);
			setValue(Integer.parseInt(split[3]));
		}
	}
	
	/**
	 * These join the rule's top-level fields. The nested separators differ from ";ri" after the
	 * ';', so splitting on ";ri" leaves nested entries whole.
	 */
	public static final String networkSeparatorInternal = ";ri";
	public static final String networkSeparatorExternal = ";re";
	
	public RuleTemplate() {
		triggerList = new ArrayList<RuleTriggerTemplate>();
		actionList = new ArrayList<RuleActionTemplate>();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	/**
	 * Returns the live list, so changes made by callers change this rule directly.
	 */
	public ArrayList<RuleTriggerTemplate> getTriggerList() {
		return triggerList;
	}

	/**
	 * Replaces the list object, and fromNetworkString later clears and refills whichever list is
	 * set here.
	 */
	public void setTriggerList(ArrayList<RuleTriggerTemplate> triggerList) {
		this.triggerList = triggerList;
	}

	public ArrayList<RuleActionTemplate> getActionList() {
		return actionList;
	}

	public void setActionList(ArrayList<RuleActionTemplate> actionList) {
		this.actionList = actionList;
	}

	@Override
	public String toString() {
		StringBuilder returnStringBuilder = new StringBuilder();
		
		returnStringBuilder.append(name + ": IF ");
		// Triggers and actions are joined with " and "; for example "Night: IF nobody is home THEN
		// switch all devices to 0".
		if (getTriggerList().size() > 0) {
			for (RuleTriggerTemplate t : getTriggerList()) {
				returnStringBuilder.append(t.toString() + " and ");
			}
			// Drops the trailing " and " added after the last trigger; the same trim is applied to
			// the actions below.
			returnStringBuilder = new StringBuilder(returnStringBuilder.toString().substring(0, returnStringBuilder.toString().length() - " and ".length()));
		} else {
			returnStringBuilder.append("<no triggers specified>");
		}
		
		returnStringBuilder.append(" THEN ");
		
		if (getActionList().size() > 0) {
			for (RuleActionTemplate a : getActionList()) {
				returnStringBuilder.append(a.toString() + " and ");
			}
			returnStringBuilder = new StringBuilder(returnStringBuilder.toString().substring(0, returnStringBuilder.toString().length() - " and ".length()));
		} else {
			returnStringBuilder.append("<no actions specified>");
		}
		
		return returnStringBuilder.toString();
	}
	
	/**
	 * Only name, id and the two lists are written; the activated flag is not part of the network
	 * string.
	 */
	public String toNetworkString() {
		StringBuilder returnString = new StringBuilder();
		
		returnString.append(getName() + networkSeparatorInternal);				
		returnString.append(String.valueOf(getId()) + networkSeparatorInternal);				
		
		if (getTriggerList().size() > 0) {
			for (RuleTriggerTemplate trigger : getTriggerList()) {
				returnString.append(trigger.toNetworkString() + RuleTriggerTemplate.networkSeparatorTriggerExternal);
			}
			// Removes the ";rte" left after the last trigger, so the block holds only separators
			// between entries.
			returnString.delete(returnString.length() - RuleTriggerTemplate.networkSeparatorTriggerExternal.length(), returnString.length());
		}
		
		// Written even when there are no triggers, so the string always has four ";ri" fields. For
		// example, rule "Night" with id 7, one trigger and no actions gives
		// "Night;ri7;riusers;rti0;rtieq;rti0;ri".
		returnString.append(networkSeparatorInternal);
		
		if (getActionList().size() > 0) {
			for (RuleActionTemplate action : getActionList()) {
				returnString.append(action.toNetworkString() + RuleActionTemplate.networkSeparatorActionExternal);				
			}
			returnString.delete(returnString.length() - RuleActionTemplate.networkSeparatorActionExternal.length(), returnString.length());
		}
		
		return returnString.toString();
	}
	
	public void fromNetworkString(String ruleParameterArray) {
		// String.split takes a regular expression, but these separators hold no metacharacters, so
		// they match literally. No nested separator contains ";ri", so this split yields name, id,
		// trigger list and action list, as long as no name or object contains a separator. The limit
		// -1 keeps an empty action list, and an empty list adds no trigger or action.
		String[] split = ruleParameterArray.split(RuleTemplate.networkSeparatorInternal, -1);
		
		setName(split[0]);						
		// The id must be a parsable long, or parsing stops here before either list is touched.
		setId(Long.parseLong(split[1]));
		
		// Clearing first makes the parse replace the list instead of adding to it.
		getTriggerList().clear();
		// Skips an empty block, because splitting "" yields one empty string that the trigger
		// parser could not read.
		if (split[2].length() > 0)
		for (String triggerString : split[2].split(RuleTriggerTemplate.networkSeparatorTriggerExternal)) {
			RuleTriggerTemplate t = new RuleTriggerTemplate();
			t.fromNetworkString(triggerString);
			// Each parsed entry points back to this rule, which is the same link that callers
			// building rules by hand must set.
			t.setParentRule(this);
			getTriggerList().add(t);
		}
		
		getActionList().clear();
		// Same empty-block guard as for triggers, which matters when a rule was serialized with no
		// actions.
		if (split[3].length() > 0)
		for (String actionString : split[3].split(RuleActionTemplate.networkSeparatorActionExternal)) {
			RuleActionTemplate a = new RuleActionTemplate();
			a.fromNetworkString(actionString);
			a.setParentRule(this);
			getActionList().add(a);
		}
	}
}
