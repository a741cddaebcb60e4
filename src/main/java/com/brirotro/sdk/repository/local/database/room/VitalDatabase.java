/*
 * The Room database holding the data, device, log_event and cloud-event tables. It is at schema
 * version 6 and does not export its schema.
 */
package com.brirotro.sdk.repository.local.database.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.brirotro.sdk.repository.local.database.VitalDevice;

/**
 * The SDK's Room database vital_db; DatabaseManager_Room migrates it from version 1 to 6.
 */
@Database(entities = {VitalDataRoom.class, VitalDevice.class, LogEvent.class, CloudEventRoom.class},
        version = 6, exportSchema = false)
public abstract class VitalDatabase extends RoomDatabase {

    // Room generates each of these getters. Each returns the DAO for one table.
    public abstract IDataDAORoom getVitalDataDAO();

    public abstract IDeviceDAORoom getVitalDeviceDAO();

    public abstract ILogEventDAORoom getLogEventDAO();

    public abstract ICloudEventDAORoom getCloudEventDAO();
}
