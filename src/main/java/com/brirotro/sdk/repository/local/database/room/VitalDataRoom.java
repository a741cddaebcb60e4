/*
 * Room entity for the "data" table, storing one vital-data reading per row: device identity,
 * model, timestamp and a map of extra values, exposed through the IVitalData getters and setters.
 * Any IVitalData can become a row through the copying constructor, and clone uses the same path.
 * The primary key is device id, model and time, but the unique index on device id and time is
 * stricter. Two rows for one device at the same time are rejected even when their models differ.
 */
package com.brirotro.sdk.repository.local.database.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.TypeConverters;

import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.common.IVitalData;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@Entity(
    tableName = "data",
    primaryKeys = {
        "d_id",
        "model",
        "time"
    },
    indices = {
        @Index(
            unique = true,
            value = {"d_id", "model", "time"}
        ),
        @Index(
            unique = true,
            value = {"d_id", "time"}
        ),
        @Index(
            unique = false, value = {"time"}
        )
    },
    inheritSuperIndices = true
)
public class VitalDataRoom extends IVitalData implements Serializable
{

    @ColumnInfo(name = "d_id")
    @NotNull
    public String deviceID;
    @ColumnInfo(name = "d_sn")
    public String deviceSN;
    @ColumnInfo(name = "d_name")
    public String deviceName;
    // Written and read through DeviceModelConverter.
    @ColumnInfo(name = "model")
    @TypeConverters({DeviceModelConverter.class})
    @NotNull
    public DeviceModel deviceModel;
    @ColumnInfo(name = "time")
    @NotNull
    public long time;
    // Plain column outside the primary key, so it does not identify the row.
    @ColumnInfo(name = "id")
    public long id;
    @TypeConverters({DeviceMapConverter.class})
    public Map<String, Object> extras = new LinkedHashMap<>();

    public VitalDataRoom()
    {
    }

    // Copies field by field, but extras takes the source's map object itself. A clone therefore
    // shares one extras map with the original, and addExtras on either changes both.
    public VitalDataRoom(IVitalData iVitalData)
    {
        this.id = iVitalData.getId();
        this.deviceID = iVitalData.getDeviceID();
        this.deviceSN = iVitalData.getDeviceSN();
        this.deviceName = iVitalData.getDeviceName();
        this.deviceModel = iVitalData.getDeviceModel();
        this.time = iVitalData.getTime();
        this.extras = iVitalData.getExtras();
    }

    public VitalDataRoom clone()
    {
        return new VitalDataRoom(this);
    }

    @Override
    public void addExtras(Map<String, Object> extras)
    {
        // Existing keys are overwritten by the argument's values. A null extras map, possible
        // after setExtras(null), makes this throw NullPointerException.
        this.extras.putAll(extras);
    }

    @Override
    public String getDeviceID()
    {
        return deviceID;
    }

    @Override
    public DeviceModel getDeviceModel()
    {
        return deviceModel;
    }

    @Override
    public String getDeviceName()
    {
        return deviceName;
    }

    @Override
    public String getDeviceSN()
    {
        return deviceSN;
    }

    @Override
    public Map<String, Object> getExtras()
    {
        return extras;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public Long getTime()
    {
        return time;
    }

    @Override
    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }

    @Override
    public void setDeviceModel(DeviceModel deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    @Override
    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    @Override
    public void setDeviceSN(String sn)
    {
        this.deviceSN = sn;
    }

    @Override
    public void setExtras(Map<String, Object> extras)
    {
        this.extras = extras;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public void setTime(Long time)
    {
        // Unboxes the argument, so passing null throws NullPointerException.
        this.time = time;
    }
}
