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
    /** The patch's device information (JSON) at the time of the event. */
    public String patchMessage;
    public Long sensorBlocks;
    /** The oximeter's SpO2 and heart-rate alarm thresholds of the event. */
    public Integer curOxiThr;
    public Integer hrHighThr;
    public Integer hrLowThr;

    public EventData(String type, String deviceName, Object payload, long time) {
        this.type = type;
        this.deviceName = deviceName;
        this.payload = payload;
        this.time = time;
    }

    public void setCollectTime(Long collectTime) {
        this.collectTime = collectTime;
    }

    public void setPatchMessage(String patchMessage) {
        this.patchMessage = patchMessage;
    }

    public void setSensorBlocks(Long sensorBlocks) {
        this.sensorBlocks = sensorBlocks;
    }

    public void setCurOxiThr(Integer curOxiThr) {
        this.curOxiThr = curOxiThr;
    }

    public void setHRHighThr(Integer hrHighThr) {
        this.hrHighThr = hrHighThr;
    }

    public void setHRLowThr(Integer hrLowThr) {
        this.hrLowThr = hrLowThr;
    }
}
