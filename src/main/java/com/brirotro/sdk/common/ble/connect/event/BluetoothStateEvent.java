package com.brirotro.sdk.common.ble.connect.event;

/**
 * The Bluetooth adapter's new state (BluetoothAdapter.STATE_*), posted on the event bus.
 */
public class BluetoothStateEvent {
    public int state;

    public BluetoothStateEvent(int state) {
        this.state = state;
    }
}
