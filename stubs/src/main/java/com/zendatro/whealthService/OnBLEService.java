/*
 * Stand-in for the measuring service of the Linktop health-monitor SDK (vendor SDK, served by no
 * registry). Its device entry, which the monitor lists, and the members that the device tasks call
 * (obfuscated names kept): the time unit p, x() (a send task ended), O() (the settings request a
 * temperature reporter schedules; no device is here to ask), k() (measuring) and y() (state code).
 */
package com.zendatro.whealthService;

import android.bluetooth.BluetoothDevice;

import java.util.TimerTask;

public class OnBLEService {

    /** Milliseconds of one second, the unit of the service's timeouts. */
    public static int p = 1000;

    public boolean busy;
    public boolean measuring;
    public int state;

    public void x() {
        busy = false;
    }

    public TimerTask O() {
        return new TimerTask() {
            @Override
            public void run() {
            }
        };
    }

    public void k(boolean measuring) {
        this.measuring = measuring;
    }

    public void y(int state) {
        this.state = state;
    }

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
