package com.ellelor.sdk.controller;

import com.ellelor.sdk.ble.BleManager;

/**
 * What all device controllers of the direct GATT stack share.
 */
public abstract class BleBaseController {

    public void disconnect(String mac) {
        BleManager.getInstance().disconnect(mac);
    }
}
