/*
 * Holds one alarm as public fields, each with a setter that assigns its argument unchecked, so
 * ranges such as hour or minute rest with the caller.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

/**
 * One alarm of the watch: id, time, type, on/off and the weekdays it repeats on.
 */
public class AlarmSetting implements Serializable {

    public int alarmId;
    public int alarmHour;
    public int alarmMinute;
    public int alarmType;
    public boolean onOff;
    public boolean[] weekRepeat;

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }

    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public void setOnOff(boolean onOff) {
        this.onOff = onOff;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to it show here; null is
     * stored as given.
     */
    public void setWeekRepeat(boolean[] weekRepeat) {
        this.weekRepeat = weekRepeat;
    }
}
