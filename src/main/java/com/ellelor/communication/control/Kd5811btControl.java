/*
 * Drives a KD-5811BT device through the shared Kd5811BtController singleton, and every call is
 * addressed by this object's MAC. The constructor registers a callback that forwards each device
 * event to the InsCallback under the fixed type "KD-5811BT". It then creates a CommandCacheControl
 * and stores it in the manager's map under the same MAC. Each public request hands that cache a
 * private sender method, its own result action, "error_bp", "action_communication_timeout" and a
 * 4500 ms timeout. Replies come back through the registered callback.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.constants.MemoryDataGroupNumber;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;

import java.util.Arrays;

public class Kd5811btControl {
    private static final String TAG = "Kd5811btControl";
    private String deviceMac;
    private InsCallback insCallback;
    private CommandCacheControl commandCacheControl = null;

    public void disconnect() {
        Kd5811BtController.getInstance().disconnect(this.deviceMac);
    }

    /**
     * Target of the DeviceCallback set up in the constructor. It relays the controller's MAC,
     * action and message unchanged, adding only the type string.
     */
    private void notifyResult(String mac, String action, String message) {
        this.insCallback.onNotify(mac, "KD-5811BT", action, message);
    }

    private void setDeviceTime(boolean is24Hour) {
        Kd5811BtController.getInstance().setTime(this.deviceMac, is24Hour);
    }

    public void setTime(final boolean is24Hour) {
        // The lambda captures is24Hour, so the value is read when the cache runs the sender, not
        // when setTime returns.
        this.commandCacheControl.commandExecuteInsSet(Arrays.asList("action_set_time", "error_bp", "action_communication_timeout"), 4500L, () -> setDeviceTime(is24Hour));
    }

    private void queryFunctionInfo() {
        Kd5811BtController.getInstance().getFunctionInfo(this.deviceMac);
    }

    public void getFunctionInfo() {
        this.commandCacheControl.commandExecuteInsSet(Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout"), 4500L, () -> queryFunctionInfo());
    }

    private void deleteDeviceMemoryData(MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtController.getInstance().deleteMemoryData(this.deviceMac, memoryDataGroupNumber);
    }

    public void deleteMemoryData(final MemoryDataGroupNumber memoryDataGroupNumber) {
        this.commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_memory_data", "error_bp", "action_communication_timeout"), 4500L, () -> deleteDeviceMemoryData(memoryDataGroupNumber));
    }

    /**
     * Does nothing. The callback and the cache map entry stay registered after this call.
     */
    public void destroy() {
    }

    public void getMemoryCount(final MemoryDataGroupNumber memoryDataGroupNumber) {
        this.commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_memory_count", "error_bp", "action_communication_timeout"), 4500L, () -> fetchMemoryCount(memoryDataGroupNumber));
    }

    private void fetchMemoryCount(MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtController.getInstance().getMemoryCountWithUserID(this.deviceMac, memoryDataGroupNumber);
    }

    public void getMemoryData(final MemoryDataGroupNumber memoryDataGroupNumber) {
        this.commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_memory_data", "error_bp", "action_communication_timeout"), 4500L, () -> fetchMemoryData(memoryDataGroupNumber));
    }

    private void fetchMemoryData(MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtController.getInstance().getMemoryDataWithUserID(this.deviceMac, memoryDataGroupNumber);
    }

    public Kd5811btControl(String mac, InsCallback insCallback) {
        this.deviceMac = mac;
        this.insCallback = insCallback;
        // Built before the cache exists, so events that arrive during construction already reach
        // insCallback.
        DeviceCallback deviceCallback = (deviceMac, action, message) -> notifyResult(deviceMac, action, message);
        Kd5811BtController.getInstance().addDeviceCallback(this.deviceMac, deviceCallback);
        // "error_bp" is passed to the cache as well as being listed in each request's action list.
        this.commandCacheControl = new CommandCacheControl(this.deviceMac, "KD-5811BT", "error_bp");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(this.deviceMac, this.commandCacheControl);
    }
}
