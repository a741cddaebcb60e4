/*
 * Stand-in for the measuring service of the Linktop health-monitor SDK (vendor SDK, served by no
 * registry). Only its device entry, which the monitor lists, is used.
 */
package com.zendatro.whealthService;

import android.bluetooth.BluetoothDevice;

public class OnBLEService {

    /**
     * A device found by the monitor's scan.
     */
    public static class BleDevice {

        public final BluetoothDevice device;
        public final int rssi;

        public BleDevice(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }
    }
}
