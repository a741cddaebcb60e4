package com.brirotro.sdk.listener;

/**
 * Temperature readings of a device connected to the health monitor.
 */
public interface DeviceListener {

    void onTemperature(String address, double temperature, byte kind);

    void onTimeout();
}
