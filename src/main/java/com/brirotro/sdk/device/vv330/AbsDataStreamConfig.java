/*
 * Holds the channel configuration of a device's data stream as four nullable Boolean flags.
 * Getters read null as false, and getDataStreamMode maps the combination of flags to a mode.
 * setDataStreamMode skips the device when the mode already matches; otherwise it dispatches to the
 * matching switchTo method. The execute helpers send device commands marked flagTransient.
 * postModeSwitchEvent broadcasts the flags that are set, so listening configs for the same device
 * update their copies.
 */
package com.brirotro.sdk.device.vv330;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.device7.CommandExecutor;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.device7.EcgDeviceMaster;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AbsDataStreamConfig implements IDataStreamConfig, Serializable {

    /**
     * Null means not yet known. Getters report null as false, while postModeSwitchEvent leaves
     * null flags out of its event.
     */
    public Boolean flashChannelEnable;
    public Boolean RTSChannelEnable;
    public Boolean RTSDataSaveToFlash;
    public Boolean RTSDataSend;
    public String fwVersion;
    public Device mDevice;
    public EcgDeviceMaster ecgDeviceMaster;

    public AbsDataStreamConfig(EcgDeviceMaster ecgDeviceMaster, Device mDevice) {

        this.mDevice = mDevice;
        this.ecgDeviceMaster = ecgDeviceMaster;
        // The firmware version is read once, at construction.
        fwVersion = DeviceInfoUtils.getFwVersion(mDevice);
    }

    /**
     * Overrides any timeout already on the builder with 3000 ms before sending through execute.
     */
    public void execute(CommandRequest.Builder builder, Callback callback) {
        builder.setTimeout(3 * 1000);
        builder.addParam("flagTransient", true);
        CommandExecutor.getInstance().execute(mDevice, builder.build(), callback);
    }

    /**
     * Sets no timeout and sends through executeInternal instead of execute.
     */
    public void execute(int type, Callback callback) {
        CommandRequest request = new CommandRequest.Builder()
                .setType(type)
                .addParam("flagTransient", true)
                .build();
        CommandExecutor.getInstance().executeInternal(mDevice, request, callback);
    }

    /**
     * Looks up the hub's current handler rather than the stored field, and returns null when that
     * handler is not an EcgDeviceMaster.
     */
    public EcgDeviceMaster getEcgDeviceMaster() {
        DeviceMaster deviceMaster = DeviceHub.getInstance().getDeviceHandler(mDevice);
        if (deviceMaster instanceof EcgDeviceMaster) {
            return (EcgDeviceMaster) deviceMaster;
        }
        return null;
    }

    /**
     * When a cached patch status exists, it calls onStart and then onComplete synchronously, with
     * the status under "data". Otherwise it queries the device with request type 1017.
     */
    public void checkPatchStatus(Callback callback) {
        if (ecgDeviceMaster != null && ecgDeviceMaster.getPatchStatus() != null) {
            callback.onStart();
            Map<String, Object> ret = new HashMap<>();
            ret.put("data", ecgDeviceMaster.getPatchStatus());
            callback.onComplete(ret);
            return;
        }
        CommandRequest.Builder builder = new CommandRequest.Builder()
                .setType(1017);
        execute(builder, callback);
    }

    /**
     * Declared as Boolean but never returns null.
     */
    @Override
    public Boolean isFlashChannelEnable() {
        return Boolean.TRUE.equals(flashChannelEnable);
    }

    @Override
    public Boolean isRTSChannelEnable() {
        return Boolean.TRUE.equals(RTSChannelEnable);
    }

    @Override
    public Boolean isRTSDataSaveToFlash() {
        return Boolean.TRUE.equals(RTSDataSaveToFlash);
    }

    @Override
    public Boolean isRTSDataSend() {
        return Boolean.TRUE.equals(RTSDataSend);
    }

    @Override
    public DataStreamMode getDataStreamMode() {
        // Flash only gives LiveMode; RTS and flash with save gives FullDualMode; RTS and flash
        // without save gives DualMode; RTS only gives RTSMode; neither gives None. RTSDataSend is
        // not consulted.
        if (!isRTSChannelEnable() && isFlashChannelEnable()) {
            //仅 flash
            return DataStreamMode.LiveMode;
        }
        if (isRTSChannelEnable() && isFlashChannelEnable() && isRTSDataSaveToFlash()) {
            return DataStreamMode.FullDualMode;
        }
        if (isRTSChannelEnable() && isFlashChannelEnable() && !isRTSDataSaveToFlash()) {
            return DataStreamMode.DualMode;
        }
        if (isRTSChannelEnable() && !isFlashChannelEnable()) {
            return DataStreamMode.RTSMode;
        }
        if (!isRTSChannelEnable() && !isFlashChannelEnable()) {
            return DataStreamMode.None;
        }
        return DataStreamMode.UNRECOGNIZED;
    }

    @Override
    public void setFlashChannelEnable(Boolean enable) {
        this.flashChannelEnable = enable;
    }

    @Override
    public void setRTSChannelEnable(Boolean enable) {
        this.RTSChannelEnable = enable;
    }

    @Override
    public void setRTSDataSaveToFlash(Boolean enable) {
        this.RTSDataSaveToFlash = enable;
    }

    @Override
    public void setRTSDataSend(Boolean enable) {
        this.RTSDataSend = enable;
    }


    /**
     * Posts the channel flags that are set, so every listening config can update its state.
     */
    public void postModeSwitchEvent() {
        // Only non-null flags go into the map, so receivers leave unknown flags unchanged.
        Map<String, Boolean> value = new HashMap<>();
        if (flashChannelEnable != null) {
            value.put(DataStreamConfig.CommandSwitchEvent.TAG_flashChannelEnable, flashChannelEnable);
        }
        if (RTSChannelEnable != null) {
            value.put(DataStreamConfig.CommandSwitchEvent.TAG_RTSChannelEnable, RTSChannelEnable);
        }
        if (RTSDataSaveToFlash != null) {
            value.put(DataStreamConfig.CommandSwitchEvent.TAG_RTSDataSaveToFlash, RTSDataSaveToFlash);
        }
        if (RTSDataSend != null) {
            value.put(DataStreamConfig.CommandSwitchEvent.TAG_RTSDataSend, RTSDataSend);
        }
        DataStreamConfig.postSwitchEvent(mDevice, value);
    }

    @Override
    public void setDataStreamMode(DataStreamMode mode, Callback callback) {
        // A matching mode completes with a null result, without onStart and without contacting the
        // device.
        if (mode == getDataStreamMode()) {
            // if already target mode, do not send command to device
            callback.onComplete(null);
            return;
        }
        if (mode == DataStreamMode.LiveMode) {
            switchToLiveMode(callback);
        } else if (mode == DataStreamMode.FullDualMode) {
            switchToFullDualMode(callback);
        } else if (mode == DataStreamMode.DualMode) {
            switchToDualMode(callback);
        } else if (mode == DataStreamMode.RTSMode) {
            switchToRTSMode(callback);
        } else {
            switchToNone(callback);
        }
    }
}
