/*
 * Settings for a raise-hand gesture: an on/off state, how many seconds the screen stays lit, and
 * an optional daily time window. The defaults give a 5-second display and an enabled window from
 * 00:00 to 23:59, while onOff starts at 0, which is STATE_OFF.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class UpHandGesture implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public static final int MARK_AA = 0xAA;

    public static final int MARK_55 = 0x55;

    public static final int STATE_OFF = 0;// 关闭
    public static final int STATE_ON = 1;// 打开

    public int onOff;// STATE_OFF / STATE_ON
    public int showSecond = 5;// 亮屏显示时长（秒）
    public int hasTimeRange = 1;// 是否有时间段区别
    /**
     * The window is two hour/minute pairs; nothing here checks that hours lie in 0–23 or minutes
     * in 0–59.
     */
    public int startHour = 0;// 时间段：开始-小时
    public int startMinute = 0;// 时间段：开始-分钟
    public int endHour = 23;// 时间段：结束-小时
    public int endMinute = 59;// 时间段：结束-分钟

    @Override
    public String toString() {
        return "UpHandGesture{" +
                "onOff=" + onOff +
                ", showSecond=" + showSecond +
                ", hasTimeRange=" + hasTimeRange +
                ", startHour=" + startHour +
                ", startMinute=" + startMinute +
                ", endHour=" + endHour +
                ", endMinute=" + endMinute +
                '}';
    }
}
