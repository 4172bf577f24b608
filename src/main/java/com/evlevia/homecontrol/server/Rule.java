/*
 * Loads home automation rules from the database and decides when to run them. A rule runs only if
 * it is activated and all of its triggers hold, where each trigger compares a room, sensor or user
 * state with a stored value. Its actions then switch devices, groups or rooms, or run commands.
 * Events enter through checkRulesThatUse, which takes the cached list from getAllRules, keeps
 * rules that have a trigger of the event's type, tests applies and then calls execute. Each Rule
 * is filled by readFromDB, which needs the rule's id before readTriggers and readActions query
 * their tables. The static cache is shared by all callers until invalidateCache clears it.
 */
package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.CommonInterface;
import com.evlevia.homecontrol.common.Diverse;
import com.evlevia.homecontrol.common.RuleTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * The name, activation flag, triggerList and actionList live in fields inherited from
 * RuleTemplate; this class adds loading from the database, trigger evaluation and action
 * execution.
 */
public class Rule extends RuleTemplate implements GenericInterface, CommonInterface
{
	/**
	 * Holds every rule loaded by getAllRules; null means nothing is loaded yet, and
	 * invalidateCache sets it back to null so the next getAllRules call reads the tables again.
	 */
	protected static ArrayList<Rule> ruleCache = null;
	
	/**
	 * One condition of a rule: object says what to read, direction holds the operator code passed
	 * to compare, and value is the whole number the reading is compared against.
	 */
	public static class RuleTrigger extends RuleTriggerTemplate 
	{
		/**
		 * Returns true when realValue op desiredValue holds, with 'ht' read as greater than and
		 * 'he' as greater or equal; an operator string that matches no case gives false. Example:
		 * realValue 22 and desiredValue 20 give true for 'ht' and false for 'le'.
		 */
		protected boolean compare (long realValue, long desiredValue, String operator)
		{
			boolean returnValue = false;
			
			switch (operator)
			{
				case "eq":
					if (realValue == desiredValue) returnValue = true;
					break;
				case "ne":
					if (realValue != desiredValue) returnValue = true;
					break;
				case "lt":
					if (realValue < desiredValue) returnValue = true;
					break;
				case "le":
					if (realValue <= desiredValue) returnValue = true;
					break;
				case "ht":
					if (realValue > desiredValue) returnValue = true;
					break;
				case "he":
					if (realValue >= desiredValue) returnValue = true;
					break;
			}
			
			return returnValue;
		}
		
		/**
		 * Dispatches on the trigger's object type to the matching check; types that reach default
		 * count as satisfied, so only a failing check makes this return false.
		 */
		public boolean applies (Object triggeringObject)
		{
			switch (this.getObjectType())
			{
				case brightness:
					if (!checkBrightness()) return false;
					break;
				case humidity:
					if (!checkHumidity()) return false;
					break;
				case temperature:
					if (!checkTemperature()) return false;
					break;
					
				case users:
					if (!checkUsers(triggeringObject)) return false;
					break;
					
				case dateTime:
					if (!checkDateTime()) return false;
					break;
					
				default:
					break;
			}
				
			return true;
		}
		
		/**
		 * The object string selects the source: 'room=<id>' uses that room's brightness,
		 * 'sensor=<id>' reads the sensor cast to SensorBrightness, and 'average' averages all
		 * rooms with a valid reading. The reading is rounded to a whole number before comparing,
		 * so 312.6 becomes 313, which holds for value 300 with direction 'he'. An invalid reading,
		 * an unknown object string or a database error gives false.
		 */
		boolean checkBrightness()
		{
			long realValue = 0, desiredValue = 0;
			
			// 99999 marks a missing measurement
			if (this.object.startsWith("room="))
			{
				// Everything after the first '=' is parsed as the id, so 'room=12' gives 12; a
				// non-numeric id throws NumberFormatException out of this method.
				long roomId = Long.parseLong (this.object.substring(this.object.indexOf("=") + 1, this.object.length()));
				Room room = new Room (roomId, false);
				if (room.getBrightness() != Room.invalidBrightnessValue)
				{
					realValue = Math.round(room.getBrightness());
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				}
				else
				{
					Miscellaneous.logEvent("Room " + room.getName() + " does not have a valid brightness value. Can't use it for rule check.", 3);
				}
			}
			else if (this.object.startsWith("sensor="))
			{
				long sensorId = Long.parseLong (this.object.substring(this.object.indexOf("=") + 1, this.object.length()));
				Sensor sensor = Sensor.getSensor (sensorId);
			
				// The sensor reading is tested against the room constant for an invalid
				// brightness, so rooms and sensors share one marker value.
				if (((SensorBrightness) sensor).getBrightnessValue() != Room.invalidBrightnessValue)
				{
					realValue = Math.round(((SensorBrightness) sensor).getBrightnessValue());
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				}
				else
				{
					Miscellaneous.logEvent("Sensor " + sensor.getSensorName() + " in room " + sensor.getRoom().getName() + " does not have a valid brightness value. Can't use it for rule check.", 3);
				}
			}
			else if (this.object.equals("average"))
			{
				ArrayList<Room> roomList;
				double totalBrightness = 0d;
				// counter only counts rooms with a valid reading, so invalid rooms add nothing to
				// the total or to the divisor.
				long counter = 0;
				
				try 
				{
					roomList = Room.getAllRooms(false);
					
					for (Room r : roomList)
					{
						if (r.getBrightness() != Room.invalidBrightnessValue)
						{
							totalBrightness += r.getBrightness();
							counter ++;
						}
					}
					
					// Example: rooms at 200 and 400 plus one invalid room give 600 / 2 = 300. With
					// no valid room this is 0.0 / 0, which is NaN, and Math.round(NaN) is 0, so
					// the comparison runs against 0.
					double averageBrightness = (totalBrightness / counter);
					realValue = Math.round(averageBrightness);
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				} 
				catch (SQLException e) 
				{
					Miscellaneous.logEvent("Error calculating average brightness for rule check.", 3);
					return false;
				}
			}
			// Reached after an invalid room or sensor reading has been logged, or when object
			// matches none of the three forms.
			return false;
		}
		
		/**
		 * Takes the same three object forms as checkBrightness, applied to humidity; a sensor id
		 * must belong to a SensorTemperatureHumidity, whose boxed humidity is unwrapped with
		 * doubleValue before the invalid check and the rounding.
		 */
		boolean checkHumidity()
		{
			long realValue = 0, desiredValue = 0;
			
			if (this.object.startsWith("room="))
			{
				long roomId = Long.parseLong (this.object.substring(this.object.indexOf("=") + 1, this.object.length()));
				Room room = new Room (roomId, false);
				if (room.getHumidity() != Room.invalidHumidityValue)
				{
					realValue = Math.round(room.getHumidity());
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				}
				else
				{
					Miscellaneous.logEvent("Room " + room.getName() + " does not have a valid humidity value. Can't use it for rule check.", 3);
				}
			}
			else if (this.object.startsWith("sensor="))
			{
				long sensorId = Long.parseLong (this.object.substring(this.object.indexOf("=") + 1, this.object.length()));
				Sensor sensor = Sensor.getSensor (sensorId);
			
				if (((SensorTemperatureHumidity) sensor).getHumidity().doubleValue() != Room.invalidHumidityValue)
				{
					realValue = Math.round(((SensorTemperatureHumidity) sensor).getHumidity().doubleValue());
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				}
				else 
				{
					Miscellaneous.logEvent("Sensor " + sensor.getSensorName() + " in room " + sensor.getRoom().getName() + " does not have a valid humidity value. Can't use it for rule check.", 3);
				}
			}
			else if (this.object.equals("average"))
			{
				ArrayList<Room> roomList;
				double totalHumidity = 0d;
				long counter = 0;
				
				try 
				{
					roomList = Room.getAllRooms(false);
					
					for (Room r : roomList)
					{
						if (r.getHumidity() != Room.invalidHumidityValue)
						{
							totalHumidity += r.getHumidity();
							counter ++;
						}
					}
					
					// Rounding happens after averaging: 40.4 and 41.4 average to 40.9, which
					// rounds to 41.
					double averageHumidity = (totalHumidity / counter);
					realValue = Math.round(averageHumidity);
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				} 
				catch (SQLException e) 
				{
					Miscellaneous.logEvent("Error calculating average humidity for rule check.", 3);
					return false;
				}
			}
			return false;
		}
		
		/**
		 * Mirrors checkHumidity for temperature, with Room.invalidTemperatureValue as the
		 * missing-reading marker for rooms and sensors alike.
		 */
		boolean checkTemperature()
		{
			long realValue = 0, desiredValue = 0;
			
			if (this.object.startsWith("room="))
			{
				long roomId = Long.parseLong (this.object.substring(this.object.indexOf("=") + 1, this.object.length()));
				Room room = new Room (roomId, false);
				if (room.getTemperature() != Room.invalidTemperatureValue)
				{
					// Example: a room at 21.5 rounds to 22, so value 22 with direction 'eq' holds,
					// while 21.4 rounds to 21 and fails.
					realValue = Math.round(room.getTemperature());
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				}
				else
				{
					Miscellaneous.logEvent("Room " + room.getName() + " does not have a valid temperature value. Can't use it for rule check.", 3);
				}
			}
			else if (this.object.startsWith("sensor="))
			{
				long sensorId = Long.parseLong (this.object.substring(this.object.indexOf("=") + 1, this.object.length()));
				Sensor sensor = Sensor.getSensor (sensorId);
			
				if (((SensorTemperatureHumidity) sensor).getTemperature().doubleValue() != Room.invalidTemperatureValue)
				{
					realValue = Math.round(((SensorTemperatureHumidity) sensor).getTemperature().doubleValue());
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				}
				else
				{
					Miscellaneous.logEvent("Sensor " + sensor.getSensorName() + " in room " + sensor.getRoom().getName() + " does not have a valid temperature value. Can't use it for rule check.", 3);
				}
			}
			else if (this.object.equals("average"))
			{
				ArrayList<Room> roomList;
				double totalTemperature = 0d;
				long counter = 0;
				
				try 
				{
					roomList = Room.getAllRooms(false);
					
					for (Room r : roomList)
					{
						if (r.getTemperature() != Room.invalidTemperatureValue)
						{
							totalTemperature += r.getTemperature();
							counter ++;
						}
					}
					
					double averageTemperature = (totalTemperature / counter);
					realValue = Math.round(averageTemperature);
					desiredValue = this.value;
					return this.compare (realValue, desiredValue, this.direction);
				} 
				catch (SQLException e) 
				{
					Miscellaneous.logEvent("Error calculating average temperature for rule check.", 3);
					return false;
				}
			}
			return false;
		}
		
		/**
		 * Object '0' holds when nobody is at home, and '-1' holds when at least one user is. Any
		 * other object is a comma-separated id list such as '3,7', and each listed user must match
		 * the at-home state taken from value. Ids with no matching user are skipped.
		 */
		boolean checkUsers(Object triggeringObject)
		{
			if (this.getObject().equals("0")) 
			{
				if (User.getUsersAtHome().size() == 0) return true; else return false;
			}
			else if (this.getObject().equals("-1")) 
			{
				if (User.getUsersAtHome().size() > 0) return true; else return false;
			}
			else
			{
				boolean desiredState = Diverse.intToBool(this.getValue());
				// The split keeps spaces, so '3, 7' yields ' 7' and parseLong throws
				// NumberFormatException.
				String userList[] = this.getObject().split(",");
				long id;
				ArrayList<User> allUsers = User.getAllUsers();
			
				// When the event comes from a User, the rule only reacts if that user is in the
				// list; any other triggering object, or null, skips this filter.
				if (triggeringObject != null)
				{
					if (triggeringObject instanceof User)
					{
						boolean canContinue = false;
						User u = (User) triggeringObject;
						for (String userId : userList)
						{
							if (Long.parseLong(userId) == u.getId())
							{
								canContinue = true;
								break;
							}
						}
						if (!canContinue)
						{
							Miscellaneous.logEvent("A trigger object of type user was specified. However it is not contained in this trigger.", 4);
							return false;
						}	
					}
				}
				
				// Each listed id is looked up in the full user list, and the first listed user
				// whose state differs from desiredState ends the check with false.
				for (String userId : userList)
				{
					id = Long.parseLong(userId);
					for (User user : allUsers)
					{
						if (user.getId() == id)
						{
							if (user.isAtHome() == false && desiredState == true)
							{
								Miscellaneous.logEvent("User " + user.getUsername() + " is not at home, but should be. Rule does not apply.", 3);
								return false;
							}
							
							if (user.isAtHome() && desiredState == false)
							{
								Miscellaneous.logEvent("User " + user.getUsername() + " is at home, but should not be. Rule does not apply.", 3);
								return false;
							}
						}
					}
				}
			}
			return true;
		}
		
		boolean checkDateTime()
		{
			return false;
		}
	}
	
	/**
	 * One step of a rule: object holds the target's id as a string, and value is converted with
	 * Diverse.intToBool into the switch state for device, group and room targets.
	 */
	static class RuleAction extends RuleActionTemplate 
	{
		/**
		 * Dispatches on the action's object type; each branch parses object as a numeric id, so a
		 * non-numeric object throws NumberFormatException, which Rule.execute catches.
		 */
		public boolean execute() 
		{
			switch (this.getObjectType())
			{
				case device:
					return doDevice();
				case deviceGroup:
					return doDeviceGroup();
				case command:
					return doCommand();
				case switchRoom:
					return doSwitchRoom();
				case switchAll:
					return doSwitchAll();
				default:
					Miscellaneous.logEvent("Unknown action type " + "\"" + this.getObjectType().toString() + "\"" + " in rule " + this.getParentRule().getName() + " of not implemented, yet.", 2);
					return false;
			}
		}
		
		boolean doDevice ()
		{
			Device d =  Device.getById (Long.parseLong(this.getObject()));
			return d.switchDevice(Diverse.intToBool(this.getValue()), false, true);
		}
		
		boolean doSwitchRoom ()
		{
			Room r = new Room(Long.parseLong(this.getObject()), true);
			return r.switchAllDevices(Diverse.intToBool(this.getValue()), false, true);
		}
		
		/**
		 * Switches every room even after one fails and returns false if any room reported failure;
		 * an exception, including a database error from getAllRooms, is logged and gives false.
		 */
		boolean doSwitchAll ()
		{
			try 
			{
				boolean returnCode = true;
				
				ArrayList<Room> roomList = Room.getAllRooms(true);
				
				for (Room r : roomList)
				{
					if (!r.switchAllDevices(Diverse.intToBool(this.getValue()), false, true)) returnCode = false;
				}
				return returnCode;
			}
			catch (Exception e)
			{
				Miscellaneous.logEvent("Error in doSwitchAll(): " + Miscellaneous.getStackTraceAsString(e), 1);
				return false;
			}
		}
		
		boolean doDeviceGroup ()
		{
			DeviceGroup dg = new DeviceGroup(Long.parseLong(this.getObject()));
			return dg.switchGroup(Diverse.intToBool(this.getValue()), false, true);
		}
		
		boolean doCommand ()
		{
			// Only object is used here; value plays no part in running a command.
			Command c = new Command(Long.parseLong(this.getObject()));
			return c.execute(false, true);
		}
	}
	
	/**
	 * Loads at once, so constructing a rule runs the rule, trigger and action queries; if no row
	 * has this id, triggerList and actionList stay as RuleTemplate set them.
	 */
	public Rule(long id)
	{
		this.setId(id);
		this.readFromDB();
	}
	
	public Rule()
	{
		
	}
	
	@Override
	public boolean create() 
	{
		return false;
	}

	@Override
	public boolean change() 
	{
		return false;
	}

	@Override
	public boolean delete() 
	{
		return false;
	}

	/**
	 * With a positive id the full row is read by id; otherwise a non-empty name is used to find
	 * the rule and take its id. Only the first matching row is used, and no row, or no id with an
	 * empty name, gives false. activated is true only for the stored value 1, and 0 or any other
	 * number gives false.
	 */
	@Override
	public boolean readFromDB() 
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		PreparedStatement preparedStmt;
		ResultSet res;
		
		if (this.getId() > 0)
		{
			try 
			{
				preparedStmt = conn.prepareStatement("SELECT * FROM rules WHERE rules.id=?");
				preparedStmt.setLong(1, this.getId());
		
				res = preparedStmt.executeQuery();
				while (res.next()) 
				{
					this.setName(res.getString("rules.name"));
					
					switch (res.getInt("rules.activated"))
					{
						case 0:
							this.setActivated(false);
							break;
						case 1:
							this.setActivated(true);
							break;
						default:
							this.setActivated(false);
							break;
					}
					
					// Triggers and actions are read only after the rule row is found, so a missing
					// rule never loads them.
					readTriggers();
					readActions();
					
					Miscellaneous.logEvent("Rule loaded from database: " + this.toString(), 4);
					
					return true;
				} 
				return false;
			} 
			catch (SQLException e) 
			{
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				return false;
			}
		}
		else
		{
			if (this.getName().length() > 0)
			{
				try 
				{
					preparedStmt = conn.prepareStatement("SELECT rules.id, rules.activated FROM rules WHERE rules.name=?");
					preparedStmt.setString(1, this.getName());
					
					res = preparedStmt.executeQuery();
					while (res.next())
					{
						// The id must be set before readTriggers and readActions, because both
						// select their rows by this.getId().
						this.setId(res.getLong("rules.id"));

						switch (res.getInt("rules.activated"))
						{
							case 0:
								this.setActivated(false);
								break;
							case 1:
								this.setActivated(true);
								break;
							default:
								this.setActivated(false);
								break;
						}
						
						readTriggers();
						readActions();
						
						return true;
					}
					return false;
				}
				catch (SQLException e)
				{
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Builds one RuleTrigger per row of rule-triggers for this rule and links each one back to
	 * this rule. An error while preparing or running the query leaves the previous triggers in
	 * place, while an error during the row loop leaves only the rows read so far.
	 */
	private boolean readTriggers() 
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		PreparedStatement preparedStmt;
		ResultSet res;
		RuleTrigger t;
		
		try
		{																		 
			preparedStmt = conn.prepareStatement("SELECT * FROM `rule-triggers` WHERE ruleId=?");
			preparedStmt.setLong(1, this.getId());
	
			res = preparedStmt.executeQuery();
			this.triggerList.clear();
			
			while (res.next())
			{
				t = new RuleTrigger();
				t.setParentRule(this);
				// The stored objectType text is matched against each enum constant's toString;
				// text that matches none leaves the trigger's type as RuleTriggerTemplate set it.
				for (RuleTriggerTemplate.Enum_ObjectType ot : RuleTriggerTemplate.Enum_ObjectType.values())
				{
					if (ot.toString().equals(res.getString("objectType"))) t.setObjectType(ot);
				}
				t.setObject(res.getString("object"));
				t.setDirection(res.getString("direction"));
				t.setValue(res.getInt("value"));
				
				this.triggerList.add(t);
			}
			return true;
		}
		catch (SQLException e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}
	}
	
	/**
	 * Follows the same pattern for rule-actions. Actions are added in the order the query returns
	 * rows, and Rule.execute runs them in that list order.
	 */
	private boolean readActions() 
	{
		Connection conn = DatabaseHandler.getInstance().getConnection();
		PreparedStatement preparedStmt;
		ResultSet res;
		RuleAction a;
		
		try
		{																		 
			preparedStmt = conn.prepareStatement("SELECT * FROM `rule-actions` WHERE ruleId=?");
			preparedStmt.setLong(1, this.getId());
	
			res = preparedStmt.executeQuery();
			this.actionList.clear();
			
			while (res.next())
			{
				a = new RuleAction();
				a.setParentRule(this);
				a.setExecutionOrder(res.getInt("executionOrder"));
				for (RuleActionTemplate.Enum_ObjectType ot : RuleActionTemplate.Enum_ObjectType.values())
				{
					if (ot.toString().equals(res.getString("objectType"))) a.setObjectType(ot);
				}
				a.setObject(res.getString("object"));
				a.setValue(res.getInt("value"));
				
				this.actionList.add(a);
			}
			return true;
		}
		catch (SQLException e)
		{
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}
	}
	
	/**
	 * Each id from the query becomes a Rule whose constructor runs its own three queries, and the
	 * list is sorted by name. Every later caller receives the same cached list object.
	 */
	public static synchronized ArrayList<Rule> getAllRules() 
	{
		// The cache is assigned before it is filled. If the query fails, the partly filled list is
		// returned but not kept, so the next call reads the rules again. Sensor threads call
		// this at once, so one fills the cache while the others wait.
		if (ruleCache == null)
		{	
			ruleCache = new ArrayList<Rule>();
			Connection conn = DatabaseHandler.getInstance().getConnection();
	
			try 
			{
				Statement	st = conn.createStatement();
				ResultSet 	res = st.executeQuery("SELECT rules.id, rules.name FROM rules ORDER BY rules.name ASC");
	
				while (res.next()) 
				{
					Rule newRule = new Rule(res.getLong("rules.id"));
					ruleCache.add(newRule);
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
				ArrayList<Rule> readSoFar = ruleCache;
				ruleCache = null;
				return readSoFar;
			}
		}
		else
		{
			Miscellaneous.logEvent("Using cache for Rule.getAllRules()", 5);
		}
	
		return ruleCache;
	}
	
	/**
	 * Call this after rules change in the database so the next getAllRules call rebuilds the list.
	 */
	public static void invalidateCache()
	{
		ruleCache = null;
	}
	
	/**
	 * A deactivated rule never applies. Otherwise every trigger must hold, checked in list order
	 * and stopping at the first failure, so an activated rule with no triggers applies. Each entry
	 * is cast to RuleTrigger, the type readTriggers creates.
	 */
	public boolean applies (Object triggeringObject)
	{
		if (!this.isActivated())
		{
			Miscellaneous.logEvent("Rule " + this.getName() + " does not apply because it's deactivated.", 3);
			return false;
		}
		
		for (int i = 0; i < this.getTriggerList().size();  i++)
		{
			RuleTrigger t = (RuleTrigger) this.getTriggerList().get(i);
			if (!t.applies(triggeringObject)) return false;
		}
		return true;
	}
	
	/**
	 * Serves as the filter in checkRulesThatUse: one trigger of the given type is enough, even if
	 * the rule's other triggers use other types.
	 */
	public boolean usesTriggerType (RuleTriggerTemplate.Enum_ObjectType type)
	{
		for (RuleTriggerTemplate t : this.triggerList)
		{
			if(t.getObjectType().equals(type)) return true;
		}
		return false;
	}
	
	/**
	 * triggeringObject must be non-null, since its class name is logged before any rule is
	 * checked. A rule that passes usesTriggerType still has all of its triggers tested, so a rule
	 * with a users trigger and a temperature trigger runs on a user event only if the temperature
	 * trigger also holds.
	 */
	public static void checkRulesThatUse (RuleTriggerTemplate.Enum_ObjectType type, Object triggeringObject)
	{
		Miscellaneous.logEvent("Looking for applicable rules of type " + triggeringObject.getClass().getSimpleName(), 3);
		
		ArrayList<Rule> ruleList;
		ruleList  = getAllRules();
				
		for (Rule r : ruleList)
		{
			if (r.usesTriggerType(type))
			{
				if (r.applies(triggeringObject))
				{
					Miscellaneous.logEvent("Rule " + r.getName() + " applies. Running it...", 3);
					r.execute();
				}
			}
		}
		
		Miscellaneous.logEvent("Done looking for applicable rules of type " + triggeringObject.getClass().getSimpleName(), 3);
	}
	
	/**
	 * Each action runs in its own try block, so an exception in one is logged and the remaining
	 * actions still run; the boolean an action returns plays no part here.
	 */
	private void execute()
	{
		if (this.getActionList().size() > 0)
		{
			Miscellaneous.logEvent("Rule " + this.getName() + ": Execution started.", 3);
			
			for (int i = 0; i < this.getActionList().size(); i++)
			{
				try 
				{
					((RuleAction) this.getActionList().get(i)).execute();	
					// With a positive switchRoomDelay, the pause follows every action that returns
					// without an exception, including the last one.
					if (Settings.switchRoomDelay > 0) Miscellaneous.waitBetweenSwitches();
				} 
				catch (Exception e) 
				{
					Miscellaneous.logEvent("Error executing one specific action from rule " + this.getName() + ": " + Miscellaneous.lineSeparator + Miscellaneous.getStackTraceAsString(e), 1);
				}
			}
			Miscellaneous.logEvent("Rule " + this.getName() + ": Execution finished.", 3);
		}
		else
		{
			Miscellaneous.logEvent("Rule " + this.getName() + " has no actions specified. Cannot really execute it.", 3);
		}
	}
}
