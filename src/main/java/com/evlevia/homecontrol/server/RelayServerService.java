package com.evlevia.homecontrol.server;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance for each relay task, so that a task's parameters are not replaced by the next task's
 * before its thread runs. The relay server list is static, built only on the first run that finds
 * it empty, and runs take turns on it.
 */
public class RelayServerService implements Runnable {
	private static ArrayList<RelayServer>	relayServerList					= new ArrayList<RelayServer>();
	private ArrayList<Boolean>				relayCommandReturnCodes;
	private Device							device;
	private String							desiredState;
	private Command							command							= null;
	private boolean							useForce							= false;

	public static RelayServerService getInstance() {
		return new RelayServerService();
	}

	private RelayServerService() {
	};

	/**
	 * Expects [0] a result list, then either [1] Command and [2] force flag, or [1] Device, [2]
	 * desired state and [3] force flag. Any other type leaves only the list set, so run just
	 * connects. Fields are cleared first so nothing from the previous task carries over.
	 */
	public void setTaskParameters(Object... taskParameters) {
		this.relayCommandReturnCodes = null;
		this.command = null;
		this.useForce = false;
		this.device = null;
		this.desiredState = null;

		this.relayCommandReturnCodes = (ArrayList<Boolean>) taskParameters[0];
		if (taskParameters[1] instanceof Command) {
			this.command = (Command) taskParameters[1];
			this.useForce = (Boolean) taskParameters[2];
			this.device = null;
			this.desiredState = null;
		} else if (taskParameters[1] instanceof Device) {
			this.device = (Device) taskParameters[1];
			this.desiredState = (String) taskParameters[2];
			this.useForce = (Boolean) taskParameters[3];
			this.command = null;
		}
	}

	@Override
	public void run() {
		synchronized (relayServerList) {
			Miscellaneous.logEvent("Relaying something or just connecting...", 3);
			if (relayServerList.size() == 0) {
				for (String relayServerString : Settings.serverRelayServers) {
					RelayServer newServer = new RelayServer(relayServerString, Settings.serverRelayUseSsl, this.useForce);
					// Skip the entry that points to this node itself
					if (!relayServerString.substring(0, relayServerString.indexOf(":")).equals(Settings.nodeName)) {
						boolean inList = false;
						for (RelayServer server : relayServerList) {
							// Duplicates are found by hostname, so of "hub:5000" and "hub:6000"
							// only the first is kept.
							if (server.equals(newServer)) {
								inList = true;
								break;
							}
						}
						if (!inList)
							relayServerList.add(newServer);
					}
				}
			}

			for (RelayServer relayServer : relayServerList) {
				try {
					boolean singleResult;
					if (this.command == null && this.device == null)
						singleResult = relayServer.connect();
					else if (this.command == null) {
						relayServer.setTaskParameters(this.device, this.desiredState.equals("1"), useForce);
						boolean desiredStateBoolean = false;
						// "1" means on; any other value means off.
						if (this.desiredState.equals("1"))
							desiredStateBoolean = true;
						singleResult = relayServer.relayCommand(this.device, desiredStateBoolean, useForce);
					} else {
						relayServer.setTaskParameters(this.command);
						singleResult = relayServer.relayCommand(this.command);
					}
					// A server that throws IOException adds no entry, so this list can be shorter
					// than the server list.
					synchronized (relayCommandReturnCodes) {
						relayCommandReturnCodes.add(singleResult);
					}
				} catch (IOException e) {
					Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				}

			}
			Miscellaneous.logEvent("Done collecting results from relayServerTasks.", 3);
			// Wakes one thread waiting on the relay server list once all results are collected.
			relayServerList.notify();
		}
	}
}
