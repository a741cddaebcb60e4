package com.brirotro.sdk.repository.local.database.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;

import java.io.Serializable;

/**
 * One SDK log event (table log_event): when and what happened to which device, the command and
 * its error for command events, the lead status, and free extras.
 */
@Entity(tableName = "log_event", primaryKeys = {"timestamp", "eventType"},
        indices = {@Index(unique = true, value = {"timestamp", "eventType"})})
public class LogEvent implements Serializable {
    public long timestamp;
    public String deviceID;
    @NonNull
    public String eventType = "";
    public String deviceName;
    public String commandType;
    public String cmdError;
    public String cmdMsg;
    public boolean leadStatus;
    public String extras;
}
