/*
 * A Room DAO for the device table. VitalDeviceDAO_Room passes its calls straight through to this
 * one.
 */
package com.brirotro.sdk.repository.local.database.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.brirotro.sdk.repository.local.database.VitalDevice;

import java.util.List;

/**
 * The device table.
 */
@Dao
public interface IDeviceDAORoom {

    /**
     * Conflicts are checked on the (d_id, d_model) key, so inserting the same device and model
     * again overwrites the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VitalDevice device);

    /**
     * Can return several rows, one for each model stored under this id.
     */
    @Query("SELECT * FROM device WHERE d_id = :deviceId")
    List<VitalDevice> query(String deviceId);

    @Query("SELECT * FROM device")
    List<VitalDevice> queryAll();

    /**
     * Removes the rows for every model stored under this id.
     */
    @Query("DELETE FROM device WHERE d_id = :deviceId")
    void delete(String deviceId);

    @Query("DELETE FROM device")
    void deleteAll();
}
