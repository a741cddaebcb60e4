/*
 * Callbacks for the Bluetooth adapter becoming usable or going down.
 */
package com.brirotro.sdk.bluetooth;

public interface BluetoothListener {

    public void onBluetoothReady();

    public void onBluetoothDown();
}
