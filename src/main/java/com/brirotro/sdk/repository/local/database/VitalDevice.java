/*
 * A Room entity for the device table. Rows are keyed by the pair of device id and model. Room
 * builds it through the no-argument constructor, and code builds it from a live Device through the
 * ignored one. Extras are kept in insertion order and stored in a single info column by
 * DeviceMapConverter.
 */
package com.brirotro.sdk.repository.local.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.TypeConverters;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.repository.local.database.room.DeviceMapConverter;
import com.brirotro.sdk.repository.local.database.room.DeviceModelConverter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stored device (table device): its identity, versions and its extras, such as the connect
 * options under "options".
 */
@Entity(tableName = "device", primaryKeys = {"d_id", "d_model"},
        indices = {@Index(unique = true, value = {"d_id", "d_model"})})
public class VitalDevice {
    // A plain column that is not part of the key. Nothing in this class sets it, so it stays 0
    // unless a caller assigns it.
    @ColumnInfo(name = "id")
    public long id;
    // First half of the primary key. It defaults to "" so the column is non-null even before a
    // value is assigned.
    @NonNull
    @ColumnInfo(name = "d_id")
    public String deviceID = "";
    @ColumnInfo(name = "d_sn")
    public String deviceSN;
    @ColumnInfo(name = "d_name")
    public String deviceName;
    // Second half of the key. Because the key spans both columns, one device id can have one row
    // per model.
    @NonNull
    @ColumnInfo(name = "d_model")
    @TypeConverters({DeviceModelConverter.class})
    public DeviceModel deviceModel = DeviceModel.Unknown;
    @ColumnInfo(name = "hw_v")
    public String hardwareVersion;
    @ColumnInfo(name = "fw_v")
    public String firmwareVersion;
    @ColumnInfo(name = "info")
    @TypeConverters({DeviceMapConverter.class})
    public Map<String, Object> extras = new LinkedHashMap<>();

    // Room uses this constructor because the other one is marked @Ignore.
    public VitalDevice() {
    }

    // Copies identity and versions from the Device. Extras stay empty until putExtra is called.
    @Ignore
    public VitalDevice(Device device) {
        deviceID = device.getId();
        deviceSN = device.getSn();
        deviceName = device.getName();
        // A null model keeps Unknown, because d_model is part of the primary key.
        if (device.getModel() != null) {
            deviceModel = device.getModel();
        }
        hardwareVersion = device.getHwVersion();
        firmwareVersion = device.getFwVersion();
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    // Returns the live map, not a copy, so changes made by the caller show up in this entity.
    public Map<String, Object> getExtras() {
        return extras;
    }

    // Recreates the map if it has been set to null. A repeated key replaces its earlier value.
    public void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new LinkedHashMap<>();
        }
        extras.put(key, value);
    }

    // Returns null both when the map is missing and when the key is absent.
    public Object getExtra(String key) {
        return extras == null ? null : extras.get(key);
    }
}
