package com.brirotro.sdk.repository.local.database;

import java.util.List;

/**
 * The stored devices, to reconnect after a restart; inserting a device again replaces its row.
 */
public interface IDeviceDAO {
    void insert(VitalDevice device);

    List<VitalDevice> query(String deviceId);

    List<VitalDevice> queryAll();

    void delete(String deviceId);

    void deleteAll();
}
