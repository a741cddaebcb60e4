/*
 * Abstract scan listener with empty defaults; FilteredScanCallback overrides only the BTDeviceInfo
 * form of onDeviceFound.
 */
package com.brirotro.sdk.api;

import android.bluetooth.BluetoothDevice;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

public abstract class SearchCallback {
    public void onDeviceFound(BluetoothDevice d) {
    }

    public void onDeviceLost(BluetoothDevice d) {
    }

    public void onDeviceFound(BTDeviceInfo devInfo) {
    }

    public void onEvent(String name, String data) {
    }
}
