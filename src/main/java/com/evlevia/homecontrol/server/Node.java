/*
 * Holds one row of the nodes table (id, name, network name or address, relay port and Room), read
 * through DatabaseHandler's shared connection. The long constructor loads a node by id. The String
 * constructor loads it by name through readFromDB, which prefers a positive id and falls back to
 * the name. Each loaded row builds its Room with new Room(roomid, true).
 */
package com.evlevia.homecontrol.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Node {
	protected long	id;
	protected String	name;
	protected String	networkNameOrAddress;
	protected long	relayPort;
	protected Room	room;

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

	public String getNetworkNameOrAddress() {
		return networkNameOrAddress;
	}

	public void setNetworkNameOrAddress(String networkNameOrAddress) {
		this.networkNameOrAddress = networkNameOrAddress;
	}

	public long getRelayPort() {
		return relayPort;
	}

	public void setRelayPort(long relayPort) {
		this.relayPort = relayPort;
	}

	public Room getRoom() {
		return room;
	}

	public void setRoom(Room room) {
		this.room = room;
	}

	/**
	 * The id field is still 0 here, so readFromDB takes its by-name branch and fills id from the
	 * matching row.
	 */
	public Node(String nodeName) {
		this.setName(nodeName);
		readFromDB();
	}

	/**
	 * If no row matches, every field keeps its default and id stays 0. On an SQL error the message
	 * goes to ClientHandler's last error as well as to the log.
	 */
	public Node(long id) {
		Connection conn = DatabaseHandler.getInstance().getConnection();
		try {
			Statement st = conn.createStatement();
			ResultSet res = st.executeQuery("SELECT * FROM nodes WHERE nodes.id=\"" + id + "\"");

			while (res.next()) {
				this.setId(res.getLong("nodes.id"));
				this.setName(res.getString("nodes.name"));
				this.setNetworkNameOrAddress(res.getString("nodes.networkNameOrAddress"));
				this.setRelayPort(res.getLong("relayPort"));
				this.setRoom(new Room(res.getLong("roomid"), true));
			}
		} catch (SQLException e) {
			ClientHandler.getInstance().setLastError(e.getMessage());
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
	}

	/**
	 * Returns true whenever the query runs, even when no row matched and the fields stay as they
	 * were; if several rows match, the last one wins. Returns false on an SQL error, or when there
	 * is neither a positive id nor a non-empty name.
	 */
	public boolean readFromDB() {
		Connection conn = DatabaseHandler.getInstance().getConnection();
		if (this.getId() > 0) {
			try {
				PreparedStatement preparedStmt = conn.prepareStatement("SELECT * FROM nodes WHERE nodes.id=?");
				preparedStmt.setLong(1, this.getId());
				ResultSet res = preparedStmt.executeQuery();

				while (res.next()) {
					this.setName(res.getString("nodes.name"));
					this.setNetworkNameOrAddress(res.getString("nodes.networkNameOrAddress"));
					this.setRelayPort(res.getLong("relayPort"));
					this.setRoom(new Room(res.getLong("roomid"), true));
				}
				return true;
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				return false;
			}
		} else if (this.getName().length() > 0) {
			try {
				PreparedStatement preparedStmt = conn.prepareStatement("SELECT * FROM nodes WHERE nodes.name=?");
				preparedStmt.setString(1, this.getName());
				Miscellaneous.logEvent(preparedStmt.toString(), 5);
				ResultSet res = preparedStmt.executeQuery();

				while (res.next()) {
					this.setId(res.getLong("nodes.id"));
					this.setNetworkNameOrAddress(res.getString("nodes.networkNameOrAddress"));
					this.setRelayPort(res.getLong("nodes.relayPort"));
					this.setRoom(new Room(res.getLong("nodes.roomid"), true));
				}
				return true;
			} catch (SQLException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
				return false;
			}
		} else {
			return false;
		}
	}
}
