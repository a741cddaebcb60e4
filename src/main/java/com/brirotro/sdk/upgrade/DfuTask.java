package com.brirotro.sdk.upgrade;

/**
 * Watches a running transfer: start begins the watch, refresh notes an event of the library,
 * stop ends the watch.
 */
public interface DfuTask {
    void start(UpgradeMonitor.UpgradeMonitorListener listener);

    void refresh();

    void stop();
}
