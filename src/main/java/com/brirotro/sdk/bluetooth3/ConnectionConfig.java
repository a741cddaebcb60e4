package com.brirotro.sdk.bluetooth3;

/**
 * Connection setting of the sync SDK: the delay, in milliseconds, before a connection is tried.
 */
public class ConnectionConfig extends TimeoutConstants {
    public long delayTime;

    public ConnectionConfig(long delayTime) {
        this.delayTime = delayTime;
    }

    public long getDelayTime() {
        return delayTime;
    }

    @Override
    public String toString() {
        return "ConnectionConfig{delayTime=" + delayTime + '}';
    }
}
