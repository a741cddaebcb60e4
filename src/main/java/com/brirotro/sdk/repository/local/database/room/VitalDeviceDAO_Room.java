/*
 * Implements IDeviceDAO directly on the Room DAO. No conversion is needed because VitalDevice is
 * itself the entity.
 */
package com.brirotro.sdk.repository.local.database.room;

import com.brirotro.sdk.repository.local.database.IDeviceDAO;
import com.brirotro.sdk.repository.local.database.VitalDevice;

import java.util.List;

/**
 * The stored devices over the device table.
 */
public class VitalDeviceDAO_Room implements IDeviceDAO {

    /**
     * The generated device-table DAO, taken from the database once at construction.
     */
    public IDeviceDAORoom dao;

    public VitalDeviceDAO_Room(VitalDatabase database) {
        this.dao = database.getVitalDeviceDAO();
    }

    /**
     * Replaces any existing row that has the same device id and model.
     */
    @Override
    public void insert(VitalDevice device) {
        dao.insert(device);
    }

    @Override
    public List<VitalDevice> query(String deviceId) {
        return dao.query(deviceId);
    }

    @Override
    public List<VitalDevice> queryAll() {
        return dao.queryAll();
    }

    /**
     * Deletes every model row stored under the given id.
     */
    @Override
    public void delete(String deviceId) {
        dao.delete(deviceId);
    }

    @Override
    public void deleteAll() {
        dao.deleteAll();
    }
}
