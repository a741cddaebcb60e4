/*
 * Exposes actions for one Bg1a device at a given address. Requests for history, device info,
 * deletion, time and measure mode go to the CommandCacheControl with their ending actions, a
 * timeout value of 4000 and a lambda that calls the matching Bg1aInsSet method. The constructor
 * builds the instruction set and registers the cache in the manager's map by address, so it must
 * run before any action. init then sends the identify command, disconnect goes straight to
 * BaseComm, and destroy only disconnects.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.Bg1aInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;

/**
 * aiLinkBg1a device function methods control
 */
public class Bg1aControl implements DeviceControl {
    private Context context;
    private BaseComm baseComm;
    private CommandCacheControl commandCache;
    private Bg1aInsSet insSet;
    private InsCallback insCallback;
    private final String productType;
    private String deviceMac;

    public Bg1aControl(Context _mContext, BaseComm _mHealthComm, String productMode, String deviceAddress,
                       String productType, InsCallback _insCallback, BaseCommCallback baseCommCallback) {
        this.productType = productType;
        this.context = _mContext;
        this.baseComm = _mHealthComm;
        this.deviceMac = deviceAddress;
        this.insCallback = _insCallback;
        // insSet receives the comm link, both callbacks and the address; every device command in
        // this class is issued through it.
        insSet = new Bg1aInsSet(productMode, _mHealthComm, _mContext, deviceAddress, productType, baseCommCallback, insCallback);

        // Passes null as the third argument, where Am6Control passes action_error.
        commandCache = new CommandCacheControl(deviceAddress, productType, null);
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(deviceAddress, commandCache);
    }

    /**
     * aiLinkBg1a destroy
     */
    @Override
    public void destroy() {
        // Only disconnects; nothing else is released here.
        disconnect();
    }

    // ******************************* getHistoryData *******************************
    private void sendHistoryData() {
        insSet.getHistoryData();
    }

    /**
     * get aiLinkBg1a history data
     */
    public void getHistoryData() {
        // Requests are queued only when insSet exists; otherwise the call does nothing and no
        // callback fires.
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList(
                    "action_measure_result_history",
                    "action_error",
                    "action_communication_timeout"
            ), 4000, () -> sendHistoryData());
        }
    }

    // ******************************* getDeviceInfo *******************************
    private void sendDeviceInfo() {
        insSet.getDeviceInfo();
    }

    /**
     * get aiLinkBg1a information data
     */
    public void getDeviceInfo() {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList(
                    "action_get_device_info",
                    "action_error",
                    "action_communication_timeout"
            ), 4000, () -> sendDeviceInfo());
        }
    }

    /**
     * disconnect the device
     */
    @Override
    public void disconnect() {
        // The link is closed through baseComm by address, outside the command cache.
        if (insSet != null) {
            baseComm.disconnect(deviceMac);
        }
    }

    /**
     * delete history data
     */
    public void deleteHistoryData() {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList(
                    "action_delete_history_result",
                    "action_error",
                    "action_communication_timeout"
            ), 4000, () -> applyDeleteHistory());
        }
    }

    private void applyDeleteHistory() {
        insSet.deleteHistoryData();
    }

    public int getStripStatus() {
        // Reads the value currently held by insSet without sending anything to the device.
        return insSet.stripStatus;
    }

    /**
     * set device time
     *
     * @param time device time
     */
    public void setDeviceTime(long time) {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList(
                    "action_set_device_time",
                    "action_error",
                    "action_communication_timeout"
            ), 4000, () -> applyDeviceTime(time));
        }
    }

    private void applyDeviceTime(long time) {
        insSet.setDeviceTime(time);
    }

    /**
     * set device's working model
     *
     * @param bg1aModeTyp measure mode, see {@link Bg1aProfile.Bg1aModeType}
     */
    public void setMeasureMode(Bg1aProfile.Bg1aModeType bg1aModeTyp) {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList(
                    "action_set_measure_mode",
                    "action_error",
                    "action_communication_timeout"
            ), 4000, () -> applyMeasureMode(bg1aModeTyp));
        }
    }

    private void applyMeasureMode(Bg1aProfile.Bg1aModeType bg1aModeTyp) {
        // BloodMode maps to 0, and every other mode type maps to 1.
        if (bg1aModeTyp == Bg1aProfile.Bg1aModeType.BloodMode) {
            insSet.setMeasureMode(0);
        } else {
            insSet.setMeasureMode(1);
        }
    }

    @Override
    public void init() {
        // send command Identify
        if (this.insSet != null) {
            // Identify is sent directly, not through the command cache.
            insSet.identify();
        }
    }
}
