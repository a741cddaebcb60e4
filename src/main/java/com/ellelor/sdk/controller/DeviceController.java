/*
 * Routes device operations to the per-model controller singletons by a device-type string. init
 * sets up the BLE manager and then each of the three model controllers. identifyDevice, initUUID
 * and removeDevice each switch on the type, forward to the matching controller and do nothing for
 * unknown types. Those three methods are synchronized on this single instance, so they never run
 * at the same time as each other.
 */
package com.ellelor.sdk.controller;

import android.app.Application;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;

public class DeviceController {
    /**
     * The JVM initializes this nested holder only when get() is first called, so INSTANCE is built
     * lazily and exactly once without explicit locking.
     */
    public static class InstanceHolder {
        private static final DeviceController INSTANCE = new DeviceController();

        public static DeviceController get() {
            return INSTANCE;
        }
    }

    public static DeviceController getInstance() {
        return InstanceHolder.get();
    }

    /**
     * BleManager is initialized first, then each controller registers its scan filter through its
     * own init.
     */
    public void init(Application application) {
        BleManager.getInstance().init(application);
        Am6Controller.getInstance().init();
        Bg5aController.getInstance().init();
        Kd5811BtController.getInstance().init();
    }

    public synchronized void identifyDevice(String mac, String deviceType, BleDevice bleDevice) {
        // A null deviceType makes this String switch throw NullPointerException, while an
        // unmatched type falls to default and does nothing.
        switch (deviceType) {
            case Am6Controller.DeviceType: {
                Am6Controller.getInstance().identify(mac, bleDevice);
                break;
            }
            case Bg5aController.DeviceType: {
                Bg5aController.getInstance().identify(mac, bleDevice);
                break;
            }
            case "KD-5811BT": {
                Kd5811BtController.getInstance().identify(mac, bleDevice);
                break;
            }
            default: {
                break;
            }
        }
    }

    public synchronized void initUUID(String deviceType, BleDevice bleDevice) {
        switch (deviceType) {
            case Am6Controller.DeviceType: {
                Am6Controller.getInstance().initUUID(bleDevice);
                break;
            }
            case Bg5aController.DeviceType: {
                Bg5aController.getInstance().initUUID(bleDevice);
                break;
            }
            case "KD-5811BT": {
                Kd5811BtController.getInstance().initUUID(bleDevice);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears only the state held by the matching controller; an unknown type leaves everything in
     * place.
     */
    public synchronized void removeDevice(String mac, String deviceType) {
        switch (deviceType) {
            case Am6Controller.DeviceType: {
                Am6Controller.getInstance().removeDevice(mac);
                break;
            }
            case Bg5aController.DeviceType: {
                Bg5aController.getInstance().removeDevice(mac);
                break;
            }
            case "KD-5811BT": {
                Kd5811BtController.getInstance().removeDevice(mac);
            }
            default: {
                break;
            }
        }
    }
}
