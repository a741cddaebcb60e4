/*
 * Holds the sedentary reminder as public fields with plain setters; nothing checks that the start
 * comes before the end or that the interval is positive, so callers keep those rules.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

/**
 * Sedentary reminder: the time window, the interval in minutes, on/off and the weekdays.
 */
public class LongSitSetting implements Serializable {

    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public int interval;
    public boolean enabled;
    public boolean[] weekDays;

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores the given array reference, not a copy, so edits the caller makes to that array later
     * change this setting too.
     */
    public void setWeekDays(boolean[] weekDays) {
        this.weekDays = weekDays;
    }
}
