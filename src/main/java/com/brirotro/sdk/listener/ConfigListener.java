package com.brirotro.sdk.listener;

/**
 * Configuration reports of the health monitor: battery level and device reset.
 */
public interface ConfigListener {

    void onBatteryLevel(int level);

    void onReset();
}
