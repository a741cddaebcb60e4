/*
 * Keeps one Bg5aCommand per device MAC address and forwards requests for BG5A devices to it.
 * identify creates the command, starts it on the BleDevice and stores it. Each command method
 * looks up the MAC and does nothing when none is stored. Device results flow through the shared
 * commandCallback to the DeviceCallback registered for that MAC, and removeDevice clears both maps
 * and the BLE device.
 */
package com.ellelor.sdk.controller.bg5a;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.bg5a.Bg5aCommand;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Bg5aController extends BleBaseController implements CommonController {
    private Map<String, Bg5aCommand> commandMap = new HashMap<>();

    private Map<String, DeviceCallback> callbackMap = new HashMap<>();

    public static final String DeviceType = "BG5A";
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-424756343500";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-424756343500";
    /**
     * The full array is given to the scan filter in init, while initUUID uses only element 0.
     */
    public static final String[] ServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-424756343500"};

    public Bg5aController(){}

    public static class InstanceHolder {
        private static final Bg5aController INSTANCE = new Bg5aController();

        public static Bg5aController get() {
            return InstanceHolder.INSTANCE;
        }
    }

    public static Bg5aController getInstance() {
        return InstanceHolder.get();
    }

    private void dispatchReceive(String mac, String tag, String result) {
        DeviceCallback deviceCallback = callbackMap.get(mac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(mac, tag, result);
        }
    }

    @Override
    public void init() {
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    public void addDeviceCallback(String mac, DeviceCallback deviceCallback) {
        callbackMap.put(mac, deviceCallback);
    }

    /**
     * Shared by every Bg5aCommand; the mac passed back with each result picks the callback, and
     * results for a MAC without one are dropped.
     */
    private final CommandCallback commandCallback = (mac, tag, result) -> dispatchReceive(mac, tag, result);

    @Override
    public void initUUID(BleDevice bleDevice) {
        bleDevice.initUUID(ServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String mac, BleDevice bleDevice) {
        Bg5aCommand command = new Bg5aCommand(commandCallback);
        command.identify(bleDevice);
        // A second identify for the same MAC replaces the stored command, while any registered
        // callback is kept.
        commandMap.put(mac, command);
    }

    @Override
    public void disconnect(String mac) {
        // The private maps are not touched, so the command stays reachable until removeDevice is
        // called.
        super.disconnect(mac);
    }

    public void removeDevice(String mac) {
        commandMap.remove(mac);
        callbackMap.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    /*****************************Command code start********************************/

    public void closeBluetooth(String mac) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.closeBluetooth();
        }
    }

    public void deleteHistoryData(String mac) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.deleteHistoryData();
        }
    }

    /**
     * enable is an int passed through unchanged rather than a boolean.
     */
    public void enableDisplayMode(String mac, int enable) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.enableDisplayMode(enable);
        }
    }

    public void enableOfflineMeasure(String mac, int enable) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.enableOfflineMeasure(enable);
        }
    }

    public void getDeviceInfo(String mac) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.getDeviceInfo();
        }
    }

    /**
     * number is forwarded unchecked to the command.
     */
    public void getHistoryData(String mac, int number) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.getHistoryData(number);
        }
    }

    /**
     * Forwards to setMeasureMode, even though the parameter here is named measureType.
     */
    public void setMeasureType(String mac, int measureType) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.setMeasureMode(measureType);
        }
    }

    public void setMeasureUnit(String mac, int unit) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.setMeasureUnit(unit);
        }
    }

    /**
     * utc and timezone pass through unchanged, and because timezone is a float, non-integer values
     * pass through too.
     */
    public void setTime(String mac, long utc, float timezone) {
        Bg5aCommand command = commandMap.get(mac);
        if (command != null) {
            command.setTime(utc, timezone);
        }
    }
    /*****************************Command code end**********************************/

}
