package com.evlevia.homecontrol.server;

import com.evlevia.homecontrol.common.DeviceGroupTemplate;
import com.evlevia.homecontrol.common.DeviceTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * This class represents groups of devices.
 * Object of this type can be used to contain several device objects and issue switching commands to these devices at the same time.
 */
public class DeviceGroup extends DeviceGroupTemplate{

    /**
     * Constructor
     * Takes ID of device group.
     * @param deviceGroupId
     */
    public DeviceGroup(long deviceGroupId) {
        // The group is loaded immediately, either by name or, when the id is above zero, by id.
        this.setId(deviceGroupId);
        readFromDB();
    }
    
    /**
     * Constructor
     * No parameters.
     */
    public DeviceGroup () {
        
    }
    
    /**
     * Switches all members of the group to the same state (off or on).
     * 
     * @param desiredState
     * @param useForce
     * @param shouldCommandBeRelayed
     * @return true if all devices were switched without errors.
     */
    public boolean switchGroup(boolean desiredState, boolean useForce, boolean shouldCommandBeRelayed) {

        // Every member is switched even after one fails, and the result is false if any member
        // failed. An empty group returns true.
        Miscellaneous.logEvent("Switching device-group " + this.toString() + " " + Miscellaneous.getStringForBoolean(desiredState), 3);
        boolean errorsOccured = false;
        for(DeviceTemplate d : getDevices()) {
            if(!((Device)d).switchDevice(desiredState, useForce, shouldCommandBeRelayed)) {
                errorsOccured = true;
            }
        }
        
        if(errorsOccured) {
            return false;
        } else {
            return true;
        }
        
    }
    
    /**
     * This method only reads from the database.
     * Writing not permitted.
     * 
     * Either the id or the name field of this class has to be defined.
     * If the id is set it will be used, otherwise the name.
     * 
     * Stores list of devices to the field.
     * 
     * @return Returns true if reading from database was successful.
     */
    public boolean readFromDB() {
        Connection conn = DatabaseHandler.getInstance().getConnection();
        String query;
        PreparedStatement prepSt;
        ResultSet res;

        try{
            // If several rows match, the last one wins. If none match, the fields stay unchanged
            // and members are still read for the current id, so the method returns true.
            if(this.getId() > 0) {
                query = "SELECT name FROM deviceGroups WHERE id=?";
                prepSt = conn.prepareStatement(query);
                prepSt.setLong(1, this.getId());
                res = prepSt.executeQuery();

                while(res.next()){
                    this.setName(res.getString("name"));
                }
            } else {
                query = "SELECT id FROM deviceGroups WHERE name=?";
                prepSt = conn.prepareStatement(query);
                prepSt.setString(1, this.getName());
                res = prepSt.executeQuery();
                while(res.next()){
                    this.setId(res.getLong("id"));
                }
            }
            prepSt.close();
            query = "SELECT deviceId FROM deviceGroupsMembers WHERE deviceGroupId=?";
            prepSt = conn.prepareStatement(query);
            prepSt.setLong(1, this.getId());
            res = prepSt.executeQuery();

            // The member list is replaced, not appended to, so calling this method again does not
            // duplicate devices.
            this.setDevices(new ArrayList<DeviceTemplate>());
            while(res.next()) {
                this.getDevices().add(Device.getById(res.getLong("deviceId")));
            }
            prepSt.close();
            return true;

        } catch (SQLException e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
            return false;
        }
    }
    
    /**
     * Each group is read twice: once by the constructor and once by the explicit readFromDB call.
     * A failed read throws to the caller. A database error is only logged, and the groups read so
     * far are returned.
     */
    public static ArrayList<DeviceGroup> getAllDeviceGroups () throws Exception {
        ArrayList<DeviceGroup> returnList = new ArrayList<DeviceGroup>();
        Connection conn = DatabaseHandler.getInstance().getConnection();
        String query;
        ResultSet res;

        query = "SELECT id FROM deviceGroups";
        try (PreparedStatement prepSt = conn.prepareStatement(query)) {
            res = prepSt.executeQuery();

            while(res.next()){
                DeviceGroup dg = new DeviceGroup(res.getLong("id"));
                if(dg.readFromDB()){
                    returnList.add(dg);
                } else {
                    throw new Exception("Error reading device group: " + String.valueOf(res.getLong("id")));
                }
            }

        } catch (SQLException e) {
            Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
            ClientHandler.getInstance().setLastError(e.getMessage());
        }

        return returnList;
    }
    
    
    /**
     * This method will give a new instance of the device group with suitable data for the given id.
     * 
     * @param deviceGroupId
     * @return DeviceGroup filled with infos from database.
     */
    public static DeviceGroup getById(long deviceGroupId) {
        // Returns null only when construction throws. A group whose read failed is still returned.
        DeviceGroup dg = null;
        
        try {
            dg = new DeviceGroup(deviceGroupId);
        } catch(Exception e) {
            Miscellaneous.logEvent("Error reading deviceGroup: " + Miscellaneous.getStackTraceAsString(e), 3);
        }
        return dg;
    }
}
