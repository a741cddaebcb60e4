package com.brirotro.sdk.repository.model;

/**
 * One event of an upload batch: its type, the device it came from, its payload and the time it
 * happened; collectTime is when it was collected, if that differs.
 */
public class EventData {
    public final String type;
    public final String deviceName;
    public final Object payload;
    public final long time;
    public Long collectTime;

    public EventData(String type, String deviceName, Object payload, long time) {
        this.type = type;
        this.deviceName = deviceName;
        this.payload = payload;
        this.time = time;
    }

    public void setCollectTime(Long collectTime) {
        this.collectTime = collectTime;
    }
}
