/*
 * Manages KD-5811BT devices over BLE. init() adds a scan filter for the device's service UUID, and
 * initUUID() sets the service, write and receive UUIDs on a device. identify() creates one
 * Kd5811BtCommand per MAC and stores it in commands. The public request methods look up that
 * command by MAC and do nothing if identify() has not run for it. Every command reports through
 * the single commandCallback, which looks up the DeviceCallback registered for the same MAC in
 * callbacks, so addDeviceCallback should be called before responses arrive.
 */
package com.ellelor.sdk.controller.kd5811bt;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.kd5811bt.Kd5811BtCommand;
import com.ellelor.sdk.constants.MemoryDataGroupNumber;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Kd5811BtController extends BleBaseController implements CommonController {
    public static final String DeviceType = "KD-5811BT";
    /**
     * Used only as the scan filter in init().
     */
    public static final String[] ServiceUUID = {"00001810-0000-1000-8000-00805f9b34fb"};
    /**
     * Only element 0 is used, as the service UUID passed to initUUID().
     */
    public static final String[] IhealthServiceUUID = {"636f6d2e-6a69-7561-6e2e-534947425000"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-534947425000";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-534947425000";
    /**
     * Shared by every command this controller creates, so all responses flow through
     * dispatchCallback.
     */
    private final CommandCallback commandCallback;
    /**
     * Keyed by MAC; identify() overwrites any earlier entry for the same MAC.
     */
    private Map<String, Kd5811BtCommand> commands;
    private Map<String,DeviceCallback> callbacks;

    /**
     * The nested holder class is initialised on first access to getInstance(), which creates the
     * shared instance lazily.
     */
    public static class InstanceHolder {
        private static final Kd5811BtController instance = new Kd5811BtController();

        public static Kd5811BtController getInstance() {
            return instance;
        }
    }

    /**
     * Results for a MAC with no registered callback are silently dropped.
     */
    private void dispatchCallback(String mac, String action, String result) {
        DeviceCallback cb = callbacks.get(mac);
        if (cb != null) {
            cb.onReceive(mac, action, result);
        }
    }

    public static Kd5811BtController getInstance() {
        return Kd5811BtController.InstanceHolder.getInstance();
    }

    public Kd5811BtController() {
        commands = new HashMap<>();
        callbacks = new HashMap<>();
        commandCallback = (mac, action, result) -> {
            dispatchCallback(mac, action, result);
        };
    }

    @Override
    public void identify(String mac, BleDevice device) {
        Kd5811BtCommand command = new Kd5811BtCommand(commandCallback);
        command.identify(device);
        // The command is stored before device.onConnected() runs, so requests made from that point
        // onward can find it.
        commands.put(mac, command);
        device.onConnected();
    }

    @Override
    public void init() {
        BleScanner mBleScanner = BleScanner.getInstance();
        // DeviceType is passed as both of the first two filter arguments.
        mBleScanner.addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    @Override
    public void initUUID(BleDevice device){
        device.initUUID(IhealthServiceUUID[0],WriteUUID,ReceiveUUID);
    }

    @Override
    public void disconnect(String mac) {
        super.disconnect(mac);
    }

    /**
     * After removal, request methods for this MAC become no-ops and callbacks stop until
     * identify() and addDeviceCallback() are called again.
     */
    public void removeDevice(String mac) {
        commands.remove(mac);
        callbacks.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    /**
     * 注册回调
     *
     * @param mac
     * @param cb
     */
    public void addDeviceCallback(String mac,DeviceCallback cb) {
    // A second registration for the same MAC replaces the first.
    callbacks.put(mac,cb);
    }

    /**
     * This and the request methods below share one pattern: if the MAC is unknown, nothing is sent
     * and no callback fires.
     */
    public void getFunctionInfo(String mac) {
        Kd5811BtCommand cmd = commands.get(mac);
        if (cmd != null) {
            cmd.getFunctionInfo();
        }
    }

    public void getMemoryDataWithUserID(String mac, MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtCommand cmd = commands.get(mac);
        if (cmd != null) {
            // The enum's numeric value is what the command receives.
            cmd.getMemoryDataWithUserID(memoryDataGroupNumber.getValue());
        }
    }

    public void getMemoryCountWithUserID(String mac, MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtCommand cmd = commands.get(mac);
        if (cmd != null) {
            cmd.getMemoryCountWithUserID(memoryDataGroupNumber.getValue());
        }
    }

    public void deleteMemoryData(String mac, MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtCommand cmd = commands.get(mac);
        if (cmd != null) {
            cmd.deleteMemoryData(memoryDataGroupNumber.getValue());
        }
    }

    public void setTime(String mac, boolean is24Hour) {
        Kd5811BtCommand cmd = commands.get(mac);
        if (cmd != null) {
            cmd.setTime(is24Hour);
        }
    }
}
