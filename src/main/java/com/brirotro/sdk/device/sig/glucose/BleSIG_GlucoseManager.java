/*
 * Exposes a glucose device through IRecordAccessController by forwarding each read, fetch and
 * delete call to the SigGlucoseDevice handler that DeviceHub holds for that device. The
 * constructor checks the model and looks up the handler once, so every later call goes to that
 * same handler object. The delegating methods are synchronized, so calls through one manager
 * instance run one at a time. CallbackWrapper passes lifecycle events to a wrapped callback but
 * lets record data through only when the static RACP_DATA_ON_COMPLETE flag is on.
 */
package com.brirotro.sdk.device.sig.glucose;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.device.sig.IRecordAccessController;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.SigGlucoseDevice;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

import java.util.Map;

/**
 * glucose 接口实现
 */
public class BleSIG_GlucoseManager implements IRecordAccessController {

    public Device mDevice;

    // 是否把记录数据通过 onComplete / onDataPost 回传
    private static boolean RACP_DATA_ON_COMPLETE = false;

    public BleSIG_GlucoseManager(Device device) {
        mDevice = device;
        // Only the BleSig_Glucose model is accepted; any other model throws before the handler
        // lookup runs.
        if (device.getModel() != DeviceModel.BleSig_Glucose) {
            throw new RuntimeException("not a glucose device");
        }
        // The cast throws ClassCastException if DeviceHub returns a handler of another type for
        // this device.
        masterGlucose = (SigGlucoseDevice)DeviceHub.getInstance().getDeviceHandler(device);
    }

    /**
     * Forwarding callback that does nothing in any method when the wrapped callback is null.
     */
    public static class CallbackWrapper implements Callback {

        public Callback callback;

        public CallbackWrapper(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onStart() {
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        public void onComplete(Map<String, Object> data) {
            // With the flag off, the result map is replaced by null, so the caller learns only
            // that the command finished.
            if (!RACP_DATA_ON_COMPLETE) {
                data = null;
            }
            if (callback != null) {
                callback.onComplete(data);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (callback != null) {
                callback.onError(errorCode, errorMsg);
            }
        }

        @Override
        public void onDataPost(Map<String, Object> data) {
            // Streamed data reaches the wrapped callback only when the flag is on; otherwise it is
            // dropped.
            if (RACP_DATA_ON_COMPLETE) {
                if (callback != null) {
                    callback.onDataPost(data);
                }
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
        }

    }

    /**
     * Handler resolved in the constructor; every public operation below delegates to it.
     */
    public SigGlucoseDevice masterGlucose;

    /** 读取设备信息 */
    @Override
    public synchronized void readDeviceInfo(final Callback callback) {
        masterGlucose.readDeviceInfo(callback);
    }

    /** 读取设备系统时间 */
    @Override
    public synchronized void readCurrentTime(Callback callback) {
        masterGlucose.readCurrentTime(callback);
    }

    /**
     * 读取电池电量
     */
    @Override
    public synchronized void readBatteryLevel(Callback callback) {
        // The interface's readBatteryLevel maps onto the handler's readBatteryInfo.
        masterGlucose.readBatteryInfo(callback);
    }

    /**
     * 获取最新的数据
     *
     */
    @Override
    public synchronized void getNewRecords(final Callback callback) {
        masterGlucose.getNewRecords(callback);
    }

    /**
     * 获取全部数据
     */
    @Override
    public synchronized void getAllRecords(final Callback callback) {
        masterGlucose.getAllRecords(callback);
    }

    /**
     * 删除全部数据
     */
    @Override
    public synchronized void deleteAllRecords(final Callback callback) {
        masterGlucose.deleteAllRecords(callback);
    }

    /**
     * 获取第一条数据
     * */
    @Override
    public synchronized void getFirstRecord(final Callback callback) {
        // The single-record interface methods map onto the handler's plural-named getFirstRecords
        // and getLastRecords.
        masterGlucose.getFirstRecords(callback);
    }

    /**
     * 获取最后一条数据
     */
    @Override
    public synchronized void getLastRecord(final Callback callback) {
        masterGlucose.getLastRecords(callback);
    }
}
