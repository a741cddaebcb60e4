/*
 * Holds a step-count goal and a deprecated sleep-time goal, both ints defaulting to 0; toString
 * prints them under snake_case labels.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class Goal implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public int sportStep;// 步数目标

    /**
     * 睡眠时间目标
     */
    @Deprecated
    public int sleepTime;

    @Override
    public String toString() {
        return "Goal{" +
                "sport_step=" + sportStep +
                ", sleep_time=" + sleepTime +
                '}';
    }
}
