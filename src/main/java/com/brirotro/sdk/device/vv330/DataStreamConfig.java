/*
 * Picks a firmware-specific data stream config from the device's version and forwards every flag
 * read, write and mode switch to it. The instance registers on the event bus at construction, and
 * destroy unregisters it. A CommandSwitchEvent for the same device updates the delegate's flags,
 * and posts a DataModeChangeEvent if the derived mode changed. A DataModeChangeEvent stores the
 * target mode in the saved connect options of the event's device. setDataStreamMode wraps the
 * callback so that a completed switch also posts a DataModeChangeEvent.
 */
package com.brirotro.sdk.device.vv330;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.device.vv330.v1_4_0.DataStreamConfig_v1_4_0;
import com.brirotro.sdk.device.vv330.v2_1_0.DataStreamConfig_v2_1_0;
import com.brirotro.sdk.device.vv330.v2_2_0.DataStreamConfig_v2_2_0;
import com.brirotro.sdk.device.vv330.v2_2_2.DataStreamConfig_v2_3_0;
import com.brirotro.sdk.device.vv330.vv310.DataStreamConfig_vv310;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.IDeviceDAO;
import com.brirotro.sdk.repository.local.database.VitalDevice;
import com.brirotro.sdk.device7.EcgDeviceMaster;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataStreamConfig implements IDataStreamConfig, Serializable {

    /**
     * Chosen once in the constructor; every public method forwards to it.
     */
    public IDataStreamConfig dataStreamConfig;
    public String fwVersion;
    public Device mDevice;
    public EcgDeviceMaster ecgDeviceMaster;

    public DataStreamConfig(EcgDeviceMaster ecgDeviceMaster, Device device) {
        EventBusHelper.getDefault().register(this);

        this.mDevice = device;
        this.ecgDeviceMaster = ecgDeviceMaster;
        fwVersion = DeviceInfoUtils.getFwVersion(device);

        // Version ranges are half-open. For example, "2.1.5" selects v2_1_0, "2.2.2" selects
        // v2_2_0, and "2.2.3" or later selects v2_3_0. Below 2.0.0, VV310 models get their own
        // config.
        if (isUnder_V2_0_0()) {
            if (DeviceInfoUtils.isVV310(mDevice)
                    || DeviceInfoUtils.getModel(mDevice) == DeviceModel.VV310_1) {
                dataStreamConfig = new DataStreamConfig_vv310(ecgDeviceMaster, device);
            } else {
                dataStreamConfig = new DataStreamConfig_v1_4_0(ecgDeviceMaster, device);
            }
        } else if (isBetween_V2_0_0_And_Under_V2_2_0()) {
            dataStreamConfig = new DataStreamConfig_v2_1_0(ecgDeviceMaster, device);
        } else if (isBetween_V2_2_0_And_Under_V2_2_3()) {
            dataStreamConfig = new DataStreamConfig_v2_2_0(ecgDeviceMaster, device);
        } else {
            dataStreamConfig = new DataStreamConfig_v2_3_0(ecgDeviceMaster, device);
        }
    }

    public void destroy() {
        EventBusHelper.getDefault().unregister(this);
    }

    public boolean isUnder_V2_0_0() {
        return VersionUtils.compareVersion(fwVersion, "2.0.0") < 0;
    }

    public boolean isBetween_V2_0_0_And_Under_V2_2_0() {
        return VersionUtils.compareVersion(fwVersion, "2.0.0") >= 0
                && VersionUtils.compareVersion(fwVersion, "2.2.0") < 0;
    }

    public boolean isBetween_V2_2_0_And_Under_V2_2_3() {
        return VersionUtils.compareVersion(fwVersion, "2.2.0") >= 0
                && VersionUtils.compareVersion(fwVersion, "2.2.3") < 0;
    }

    /**
     * True exactly when the three checks above are all false.
     */
    public boolean is_moreThan_or_equalTo_V2_2_3() {
        return VersionUtils.compareVersion(fwVersion, "2.2.3") >= 0;
    }

    @Override
    public Boolean isFlashChannelEnable() {
        return dataStreamConfig.isFlashChannelEnable();
    }

    @Override
    public Boolean isRTSChannelEnable() {
        return dataStreamConfig.isRTSChannelEnable();
    }

    @Override
    public Boolean isRTSDataSaveToFlash() {
        return dataStreamConfig.isRTSDataSaveToFlash();
    }

    @Override
    public Boolean isRTSDataSend() {
        return dataStreamConfig.isRTSDataSend();
    }

    @Override
    public DataStreamMode getDataStreamMode() {
        return dataStreamConfig.getDataStreamMode();
    }

    @Override
    public void setFlashChannelEnable(Boolean enable) {
        dataStreamConfig.setFlashChannelEnable(enable);
    }

    @Override
    public void setRTSChannelEnable(Boolean enable) {
        dataStreamConfig.setRTSChannelEnable(enable);
    }

    @Override
    public void setRTSDataSaveToFlash(Boolean enable) {
        dataStreamConfig.setRTSDataSaveToFlash(enable);
    }

    @Override
    public void setRTSDataSend(Boolean enable) {
        dataStreamConfig.setRTSDataSend(enable);
    }

    @Override
    public void setDataStreamMode(DataStreamMode mode, Callback callback) {
        // The mode before the switch is captured by DataModeCallback when the delegate calls
        // onStart.
        dataStreamConfig.setDataStreamMode(mode, new DataModeCallback(mode, callback));
    }

    @Override
    public void switchToLiveMode(Callback callback) {
        dataStreamConfig.switchToLiveMode(callback);
    }

    @Override
    public void switchToFullDualMode(Callback callback) {
        dataStreamConfig.switchToFullDualMode(callback);
    }

    @Override
    public void switchToDualMode(Callback callback) {
        dataStreamConfig.switchToDualMode(callback);
    }

    @Override
    public void switchToRTSMode(Callback callback) {
        dataStreamConfig.switchToRTSMode(callback);
    }

    @Override
    public void switchToNone(Callback callback) {
        dataStreamConfig.switchToNone(callback);
    }

    /**
     * Nothing is posted when the two modes are the same enum constant.
     */
    public static void postModeSwitchEvent(Device device, DataStreamMode preMode, DataStreamMode targetMode) {
        if (preMode == targetMode) {
            return;
        }
        DataModeChangeEvent event = new DataModeChangeEvent();
        event.device = device;
        event.preMode = preMode;
        event.target = targetMode;
        EventBusHelper.getDefault().post(event);
    }

    /**
     * An inner class, so it can read mDevice and the current mode of this config.
     */
    public class DataModeCallback implements Callback {

        private DataStreamMode preMode;
        private DataStreamMode targetMode;
        private Callback callback;

        public DataModeCallback(DataStreamMode targetMode, Callback callback) {
            super();
            Objects.requireNonNull(callback);
            this.callback = callback;
            this.targetMode = targetMode;
        }

        /**
         * Cancel and error only forward; no mode event is posted.
         */
        @Override
        public void onCancel() {

            callback.onCancel();
        }

        @Override
        public void onComplete(Map<String, Object> result) {
            // The caller is completed first, and then the mode change is posted. If onStart never
            // ran, preMode is still null.
            callback.onComplete(result);
            postModeSwitchEvent(mDevice, preMode, targetMode);
        }

        @Override
        public void onError(int errorCode, String message) {
            callback.onError(errorCode, message);
        }

        @Override
        public void onStart() {
            preMode = getDataStreamMode();
            callback.onStart();
        }
    }


    /**
     * Channel flag values switched by a device command, keyed by the TAG_ constants.
     */
    public static class CommandSwitchEvent {
        /**
         * Keys of CommandSwitchEvent.values: AbsDataStreamConfig.postModeSwitchEvent writes them,
         * and onDataStreamModeCommandSwitchEvent reads them.
         */
        public static final String TAG_flashChannelEnable = "flashEnable";
        public static final String TAG_RTSChannelEnable = "rtsEnable";
        public static final String TAG_RTSDataSaveToFlash = "rtsFlashSave";
        public static final String TAG_RTSDataSend = "rtsSendOpen";

        public Device device;
        public Map<String, Boolean> values;
    }

    /**
     * data send 模式改变事件
     */
    public static class DataModeChangeEvent {
        public Device device;
        public DataStreamMode preMode;
        public DataStreamMode target;
    }

    /**
     * Every registered DataStreamConfig receives the event and ignores it unless the device
     * matches.
     */
    public static void postSwitchEvent(Device device, Map<String, Boolean> value) {
        CommandSwitchEvent event = new CommandSwitchEvent();
        event.device = device;
        event.values = value;
        EventBusHelper.getDefault().post(event);
    }

    @Subscribe
    public void onDataStreamModeCommandSwitchEvent(CommandSwitchEvent event) {
        if (!event.device.equals(mDevice)) {
            return;
        }
        if (null == event.values) {
            return;
        }
        // The mode is captured before the flags change, so it can be compared with the mode
        // afterwards.
        DataStreamMode preMode = getDataStreamMode();
        for (Map.Entry<String, Boolean> kv : event.values.entrySet()) {
            String key = kv.getKey();
            Boolean value = kv.getValue();
            // Unknown keys are ignored. A null value is passed to the setter, and the getter then
            // reads it as false.
            switch (key) {
                case CommandSwitchEvent.TAG_flashChannelEnable:
                    dataStreamConfig.setFlashChannelEnable(value);
                    break;
                case CommandSwitchEvent.TAG_RTSChannelEnable:
                    dataStreamConfig.setRTSChannelEnable(value);
                    break;
                case CommandSwitchEvent.TAG_RTSDataSaveToFlash:
                    dataStreamConfig.setRTSDataSaveToFlash(value);
                    break;
                case CommandSwitchEvent.TAG_RTSDataSend:
                    dataStreamConfig.setRTSDataSend(value);
                    break;
            }
        }

        DataStreamMode newMode = getDataStreamMode();
        if (preMode != newMode) {
            // post mode change event
            postModeSwitchEvent(mDevice, preMode, newMode);
        }
    }


    /**
     * Stores the new data stream mode in the saved connect options of the device.
     */
    @Subscribe
    public void onDataModeChange(DataModeChangeEvent event) {

        Device device = event.device;
        DataStreamMode target = event.target;

        // Events are not filtered by device, so every registered instance handles each one and
        // writes the same record.
        IDeviceDAO deviceDAO = DatabaseManager.getInstance().getDeviceDAO();

        List<VitalDevice> devices = deviceDAO.query(device.getId());
        // Only the first row found for the device id is updated; when none is found, nothing is
        // stored.
        if (null != devices && !devices.isEmpty()) {
            VitalDevice vitalDevice = devices.get(0);
            BleConnectOptions bleOption = (BleConnectOptions) vitalDevice.getExtra("options");
            // 修改内存中的值
            bleOption.putExtra("dataMode", target);
            // 覆盖数据库的值
            vitalDevice.putExtra("options", bleOption);
            deviceDAO.insert(vitalDevice);
        }
    }
}
