/*
 * Per-device front end for a 330 device. It sends data-stream mode changes to the device's master
 * from DeviceHub, stores algorithm flags through the DeviceSetup singleton, and keeps lazily
 * created activity and posture calibration helpers. Each mode switch logs, then passes a fixed
 * DataStreamMode and the caller's callback to setDataStreamMode on the master of mDevice, so the
 * outcome arrives through that callback. Flag setters write keys built from the device id.
 * Calibration helpers are created on the first start and kept, so the cancel methods only act
 * after a matching start.
 */
package com.brirotro.sdk.device.vv330;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.stream.activity.ActivityCalibrationHelper;
import com.brirotro.sdk.data.stream.posture.PostureCalibrationHelper;
import com.brirotro.sdk.device.vv330.config.DeviceSetup;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.EcgDeviceMaster;

import java.util.Map;

/**
 * 330 专属设备管理类: 数据模式切换、算法设置和校准
 */

public class VV330Manager implements IVV330 {
    public static final String TAG = "VV330Manager";

    /**
     * Device this manager is bound to; getDataStreamMode, switchToMode, every switch method and
     * the no-argument setters all use it.
     */
    public Device mDevice;

    /* **************** calibration ********************/
    public ActivityCalibrationHelper activityCalibrationHelper;
    /**
     * Both helpers stay null until the first matching start call; one posture helper serves both
     * lying and sitting calibration.
     */
    public PostureCalibrationHelper postureCalibrationHelper;


    public void setAnimalHrAlgoEnable(boolean animalHrAlgoEnable) {
        setAnimalHrAlgoEnable(mDevice, animalHrAlgoEnable);
    }

    public void setAnimalHrAlgoEnable(Device device, boolean animalHrAlgoEnable) {
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", setAnimalHrAlgoEnable: " + animalHrAlgoEnable);
        DeviceSetup.getInstance().setAnimalHrAlgoEnable(device, animalHrAlgoEnable);
    }

    public VV330Manager(Device device) {
        this.mDevice = device;
    }

    /**
     * Casts whatever handler DeviceHub returns for the device, so a handler of another type throws
     * ClassCastException here and every mode call depends on an EcgDeviceMaster being registered
     * for mDevice.
     */
    private EcgDeviceMaster getMaster(Device device) {
        return (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(device);
    }

    /**
     * 取消当前活动校准
     */
    public synchronized void cancelCurrentActivityCalibration() {
        // Nothing to cancel when no activity calibration was ever started on this manager.
        if (activityCalibrationHelper == null) return;
        activityCalibrationHelper.stopActivityCalibration();
    }

    /**
     * 取消当前体位校准
     */
    public synchronized void cancelCurrentPostureCalibration() {
        // Same guard as for activity: a no-op until startCalibrateLying or startCalibrateSitting
        // has created the helper.
        if (postureCalibrationHelper == null) return;
        postureCalibrationHelper.stopPostureCalibration();
    }

    public DataStreamMode getDataStreamMode() {
        return getMaster(mDevice).getDataStreamMode();
    }

    /**
     * 是否开启宠物模式
     *
     * @param device current device
     * @return true 开启宠物模式
     */
    public boolean isAnimalHrAlgoEnable(Device device) {
        // The stored flag is read twice, once for the log line and once for the returned value.
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", getAnimalHrAlgoEnable: " + DeviceSetup.getInstance().isAnimalHrAlgoEnable(device));
        return DeviceSetup.getInstance().isAnimalHrAlgoEnable(device);
    }

    public boolean isCloseTenFSInputRRAlgo(Device device) {
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", isCloseTenFSInputRRAlgo: " + DeviceSetup.getInstance().isCloseTenFSInputRRAlgo(device));
        return DeviceSetup.getInstance().isCloseTenFSInputRRAlgo(device);
    }

    /**
     * 是否关闭 10f/s 输入数据的 RR 算法
     *
     * @param closeTenFSInputRRAlgo true 关闭
     */
    public void setCloseTenFSInputRRAlgo(boolean closeTenFSInputRRAlgo) {
        LogUtils.d(TAG, LogCommon.getPrefix(mDevice, this) + ", setCloseTenFSInputRRAlgo: " + closeTenFSInputRRAlgo);
        // Writes under the key built from mDevice's id, so isCloseTenFSInputRRAlgo only sees it
        // when called with a device that has the same id.
        DeviceSetup.getInstance().setCloseTenFSInputRRAlgo(mDevice, closeTenFSInputRRAlgo);
    }

    /**
     * 发起活动校准。
     *
     * @param callback 校准回调
     */
    public synchronized void startActivityCalibration(final CalibrationCallback callback) {
        // The callback is bound only when the helper is first created; later calls reuse that
        // helper with its original callback, so a different callback passed after the first start
        // does not get the events.
        if (activityCalibrationHelper == null) {
            activityCalibrationHelper = new ActivityCalibrationHelper(mDevice, false, callback);
        }

        activityCalibrationHelper.startActivityCalibration();
    }

    /**
     * calibrate lying.
     */
    public void startCalibrateLying(CalibrationCallback callback) {
        // Lying and sitting share this helper, so whichever of the two runs first fixes the
        // callback used by both.
        if (postureCalibrationHelper == null) {
            postureCalibrationHelper = new PostureCalibrationHelper(mDevice, false, callback);
        }
        postureCalibrationHelper.startCalibrateLying();
    }

    /**
     * calibrate sitting.
     */
    public void startCalibrateSitting(CalibrationCallback callback) {
        if (postureCalibrationHelper == null) {
            postureCalibrationHelper = new PostureCalibrationHelper(mDevice, false, callback);
        }
        postureCalibrationHelper.startCalibrateSitting();
    }


    /* **************** DataStream ********************/


    @Override
    public void switchToDualMode(Device device, Callback callback) {
        // The device argument only feeds the log prefix; the mode change goes to the master of
        // mDevice regardless of which device is passed.
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", switchToDualMode");
        getMaster(mDevice).setDataStreamMode(DataStreamMode.DualMode, callback);
    }

    @Override
    public void switchToFullDualMode(Device device, Callback callback) {
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", switchToFullDualMode");
        getMaster(mDevice).setDataStreamMode(DataStreamMode.FullDualMode, callback);
    }

    @Override
    public void switchToLiveMode(Device device, Callback callback) {
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", switchToLiveMode");
        getMaster(mDevice).setDataStreamMode(DataStreamMode.LiveMode, callback);
    }


    /**
     * @param mode     DataStreamMode
     * @param callback Callback
     */
    public void switchToMode(DataStreamMode mode, Callback callback) {
        LogUtils.d(TAG, LogCommon.getPrefix(mDevice, this) + ", switchToMode: " + mode);
        // The mode is passed through unchecked, including None or UNRECOGNIZED, and whatever
        // setDataStreamMode does with it reaches the callback.
        getMaster(mDevice).setDataStreamMode(mode, callback);
    }

    @Override
    public void switchToNoneMode(Device device, Callback callback) {
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", switchToNoneMode");
        // None is sent like any other mode; the callback receives the master's response rather
        // than completing immediately.
        getMaster(mDevice).setDataStreamMode(DataStreamMode.None, callback);
    }

    @Override
    public void switchToRTSMode(Device device, Callback callback) {
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", switchToRTSMode");
        getMaster(mDevice).setDataStreamMode(DataStreamMode.RTSMode, callback);
    }


    /**
     * The callback for calibration.
     */
    public interface CalibrationCallback {

        int CALIBRATION_FAILED = -1;
        int CALIBRATION_TIMEOUT = -2;
        int CALIBRATION_IN_PROCESS = -3;

        int UNKNOWN_POSTURE_TYPE = -4;
        int SITTING_CALIBRATION_FIRST_PLEASE = -5;


        void onStart();

        void onSuccess(Map<String, Object> resultMap);

        void onProgress(int progress);

        /**
         * @param code    error code
         * @param message error message
         */
        void onFailure(int code, String message);

        void onCancel();

    }

}
