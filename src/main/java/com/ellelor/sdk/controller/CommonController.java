package com.ellelor.sdk.controller;

import com.ellelor.sdk.ble.BleDevice;

/**
 * Drives one device type over the direct GATT stack.
 */
public interface CommonController {

    /** Registers the device type's scan filter. */
    void init();

    /** Starts the command set on a device whose notifications are on. */
    void identify(String mac, BleDevice device);

    /** Opens the device type's write and notify characteristics. */
    void initUUID(BleDevice device);

    void disconnect(String mac);
}
