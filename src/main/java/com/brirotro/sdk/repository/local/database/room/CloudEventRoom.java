package com.brirotro.sdk.repository.local.database.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(inheritSuperIndices = true, tableName = "cloud_event")
public class CloudEventRoom implements Serializable {
    /**
     * Room treats an id of 0 as unset on insert, so new rows get the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String sensorId;
    public String type;
    public String event;
}
