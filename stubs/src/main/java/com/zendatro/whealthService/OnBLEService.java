/*
 * Stand-in for the measuring service of the Linktop health-monitor SDK (vendor SDK, served by no
 * registry). Its device entry, which the monitor lists, and the members that the device tasks call:
 * the time unit millisPerSecond, onSendTaskEnded(), settingsRequestTask() (the settings request a
 * temperature reporter schedules; no device is here to ask), setMeasuring() and setState() (state
 * code).
 */
package com.zendatro.whealthService;

import android.bluetooth.BluetoothDevice;

import java.util.TimerTask;

public class OnBLEService {

    /** Milliseconds of one second, the unit of the service's timeouts. */
    public static int millisPerSecond = 1000;

    public boolean busy;
    public boolean measuring;
    public int state;

    public void onSendTaskEnded() {
        busy = false;
    }

    public TimerTask settingsRequestTask() {
        return new TimerTask() {
            @Override
            public void run() {
            }
        };
    }

    public void setMeasuring(boolean measuring) {
        this.measuring = measuring;
    }

    public void setState(int state) {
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
