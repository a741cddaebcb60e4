package com.brirotro.sdk.health3;

import java.io.Serializable;

/**
 * Do-not-disturb window of the watch; switchState 170 on, 85 off.
 */
public class NotDisturbSetting implements Serializable {

    public int switchState;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
}
