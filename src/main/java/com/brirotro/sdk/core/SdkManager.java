package com.brirotro.sdk.core;

import com.brirotro.sdk.gatt2.BleConnectionManager;

/**
 * SDK-wide reactions to the Bluetooth adapter. When it is switched off the connection manager has
 * already dropped its connected devices; the connections still waiting in its queue can no longer
 * be made and are dropped here.
 */
public class SdkManager {

    private static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void onBluetoothDisabled() {
        BleConnectionManager.getInstance().clearConnectQueue();
    }
}
