package com.brirotro.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A rhythm or activity event found in a device's samples: its type, the samples it spans and
 * their first and last times.
 */
public class Event implements Serializable {

    public enum EventType {AFib, Pause, Activity, Unknown}

    /** Where a merged event stands in a run of events: its start, a continuation or its end. */
    public enum Tag {Start, Append, End}

    public EventType eventType = EventType.Unknown;
    public Tag eventTag;
    public Device device;
    public long eventId;
    public long startTime;
    public long endTime;
    public boolean flash;
    /** What the detector counted for the event, e.g. "total/valid/afib" samples. */
    public String extras;
    public ArrayList<SampleData> dataList = new ArrayList<>();

    public EventType getEventType() {
        return eventType;
    }

    public long getEventId() {
        return eventId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** The mean heart rate of the event's samples that carry one; 0 when none does. */
    public double getAvgHeartRate() {
        long sum = 0;
        int count = 0;
        for (SampleData sample : dataList) {
            Integer hr = sample.getHR();
            if (hr != null && hr > 0) {
                sum += hr;
                count++;
            }
        }
        return count == 0 ? 0 : (double) sum / count;
    }

    @Override
    public String toString() {
        return "Event{" + eventType + ", " + eventTag + ", id=" + eventId + ", " + startTime + ".." + endTime
                + ", flash=" + flash + ", samples=" + dataList.size() + '}';
    }
}
