/*
 * Carries clock synchronization settings: a sync interval and whether syncing is allowed once a
 * connection is established.
 */
package com.brirotro.sdk.open.config;

public class ClockSyncConfig {
    /**
     * 时钟同步时间间隔
     */
    public long gapTime;

    /**
     * 是否在对一次建立连接后可以进行对时
     * 默认true
     */
    public boolean allowClockSyncOnceConnected = true;

    /**
     * Each constructor sets at most one field and leaves the other at its default: gapTime 0,
     * allowClockSyncOnceConnected true.
     */
    public ClockSyncConfig() {
    }

    public ClockSyncConfig(boolean isAllow) {
        allowClockSyncOnceConnected = isAllow;
    }

    /**
     * @param gapTime 对时间隔
     */
    public ClockSyncConfig(long gapTime) {
        this.gapTime = gapTime;
    }

    public long getGapTime() {
        return gapTime;
    }

    public boolean isAllowClockSyncOnceConnected() {
        return allowClockSyncOnceConnected;
    }

    public void setAllowClockSyncOnceConnected(boolean isAllow) {
        allowClockSyncOnceConnected = isAllow;
    }

    public void setGapTime(long gapTime) {
        this.gapTime = gapTime;
    }
}
