/*
 * Collects a fixed-size buffer of accelerometer samples for one device while the user holds a
 * sitting or lying pose, then passes it to the posture detector to compute calibration parameters
 * that are saved per device. A start call rejects overlapping runs and, for lying, requires saved
 * sitting parameters; it then resets the buffer, subscribes to the event bus, tells the device
 * master which pose is being calibrated and arms a 45-second timeout. Samples arrive through the
 * bus subscriber or the public calibration overloads, are filtered by device id and flash flag,
 * and drive progress callbacks. When the buffer fills, the parameters are stored and detector
 * parameters reinitialised. Success, timeout and cancel all end through the same teardown.
 */
package com.brirotro.sdk.data.stream.posture;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.core.posture.ParamLying;
import com.brirotro.sdk.core.posture.ParamSitting;
import com.brirotro.sdk.core.posture.PostureDetector;
import com.brirotro.sdk.data.stream.activity.ActivityCalibrationHelper;
import com.brirotro.sdk.device.vv330.VV330Manager;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.event.CalibrationEvent;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.sample4.SampleBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostureCalibrationHelper {

    /**
     * The ordinal of the active type is written into each calibration sample's posture key, so
     * sitting is 0 and lying is 1.
     */
    public enum CalibrationType {sitting, lying}

    /**
     * Set only after the bus registration in startPostureCalibration and cleared in
     * internalStopCalibration; it rejects a second start and makes teardown a no-op when idle.
     */
    private volatile boolean started;
    private Device mDevice;
    private boolean isFlash;
    /**
     * Null whenever no calibration is running; onDataReceived calls ordinal() on it, so samples
     * may only be fed while a calibration is active.
     */
    private CalibrationType currentCalibrationType = null;
    /**
     * Detector handle obtained with this device's id and flash flag; every update_*_calibration
     * call passes it.
     */
    private long instance = 0;

    //cache data
    private static final int sTimeout = 45 * 1000;
    /**
     * Capacity given to cache.init and the denominator of the progress percentage.
     */
    private static final int sCacheSize = 30;
    /**
     * Reused across runs: reset at start and at teardown, and sized lazily from the first accepted
     * sample's frequencies and accuracy.
     */
    private volatile SampleBuffer cache;

    /**
     * Bound to the main looper, so the timeout runnable and its callbacks run on the main thread.
     */
    private Handler timeoutHandler;
    /**
     * startTime is set at start; endTime is set on success or timeout, and both go into the cloud
     * event.
     */
    private long startTime, endTime;

    /**
     * Runs alongside sitting calibration only; its callback below ignores every event, so its
     * outcome never reaches this class's callback.
     */
    private ActivityCalibrationHelper activityCalibrationHelper;
    private VV330Manager.CalibrationCallback callback;

    /**
     * Feeds samples straight into the same path as bus events; samples for another device or flash
     * mode are dropped there.
     */
    public void calibration(SampleData... data) {
        for (SampleData sampleData : data) {
            CalibrationEvent event = new CalibrationEvent();
            event.sampleData = sampleData;
            onDataReceived(event);
        }
    }

    public void calibration(List<SampleData> data) {
        for (SampleData sampleData : data) {
            CalibrationEvent event = new CalibrationEvent();
            event.sampleData = sampleData;
            onDataReceived(event);
        }
    }

    public PostureCalibrationHelper(Device device, boolean isFlash, VV330Manager.CalibrationCallback callback) {
        this.mDevice = device;
        this.isFlash = isFlash;
        this.callback = callback;
        timeoutHandler = new Handler(Looper.getMainLooper());
        // Requested with the same device id and flash flag that PostureHandler uses for live
        // detection.
        instance = PostureDetector.getOrCreateInstance(device.getId(), isFlash);
        cache = new SampleBuffer();
        activityCalibrationHelper = new ActivityCalibrationHelper(device, isFlash, new VV330Manager.CalibrationCallback() {
            @Override
            public void onSuccess(Map<String, Object> result) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(int code, String desc) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Called from onDataReceived once the buffer is full. It passes the buffered axes with
     * accX.length as the sample count to the detector for the active pose and saves the result
     * under this device's key.
     */
    private void doCalibration() {
        int accAccuracy = cache.getAccAccuracy();
        if (currentCalibrationType == CalibrationType.lying) {
            //do calibration
            ParamLying paramLying = PostureDetector.update_lying_calibration(instance, cache.accX, cache.accY, cache.accZ, cache.accX.length, accAccuracy);
            PostureHandler.putLyingParam(mDevice.getId(), paramLying);

        } else if (currentCalibrationType == CalibrationType.sitting) {
            //do calibration
            ParamSitting paramSitting = PostureDetector.update_sitting_calibration(instance, cache.accX, cache.accY, cache.accZ, cache.accX.length, accAccuracy);
            PostureHandler.putSittingParam(mDevice.getId(), paramSitting);
        }
        // Reinitialised for both flash values, so the flash and non-flash detectors of this device
        // both pick up the new parameters.
        PostureDetector.initParams(mDevice.getId(), true);
        PostureDetector.initParams(mDevice.getId(), false);
        // Teardown comes before onSuccess, so isCalibrating() is already false inside the callback
        // and a new calibration started from it is not rejected.
        internalStopCalibration();
        Map<String, Object> result = new HashMap<>();
        callback.onSuccess(result);
        // Set after the callback but before the cloud event, which records it as the end time.
        endTime = System.currentTimeMillis();
        postCalibrationSuccess(result);
    }

    private EcgDeviceMaster getEcgDeviceMaster(Device device) {
        EcgDeviceMaster deviceMaster = (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(mDevice);
        return deviceMaster;
    }

    /**
     * Returns early when idle, so stopPostureCalibration on an idle helper only fires onCancel.
     */
    private void internalStopCalibration() {
        if (!started)
            return;
        timeoutHandler.removeCallbacksAndMessages(null);
        cache.reset();
        if (EventBusHelper.getDefault().isRegistered(this)) {
            EventBusHelper.getDefault().unregister(this);
        }
        started = false;
        getEcgDeviceMaster(mDevice).clearCalibration();
        // Mirrors the start path, where activity calibration is started only for sitting; this
        // check must precede clearing the type below.
        if (currentCalibrationType == CalibrationType.sitting) {
            activityCalibrationHelper.stopActivityCalibration();
        }
        currentCalibrationType = null;
    }


    private void postCalibrationFailure(int code, String msg) {
        CloudEvent ce = CloudEvent.userEvent(mDevice.getSn(), startTime, endTime, "posture calibration: failure").setSubtype("PostureCalibration");
        ce.put("code", code);
        ce.put("msg", msg);
        DatabaseManager.postCloudEventSave(ce);
    }

    private void postCalibrationSuccess(Map<String, Object> result) {
        CloudEvent ce = CloudEvent.userEvent(mDevice.getSn(), startTime, endTime, "posture calibration: success").setSubtype("PostureCalibration");
        // The result map built in doCalibration is empty, so currently nothing extra is merged.
        if (result != null)
            ce.putAll(result);
        DatabaseManager.postCloudEventSave(ce);
    }

    /**
     * Sets endTime itself, because the success path that normally sets it never runs.
     */
    private void postCalibrationTimeout() {
        endTime = System.currentTimeMillis();
        CloudEvent ce = CloudEvent.userEvent(mDevice.getSn(), startTime, endTime, "posture calibration: timeout").setSubtype("PostureCalibration");
        DatabaseManager.postCloudEventSave(ce);
    }

    private void startMonitorData() {
        // The guard matters because EventBus throws when the same subscriber is registered twice.
        if (!EventBusHelper.getDefault().isRegistered(this)) {
            EventBusHelper.getDefault().register(this);
        }
    }

    private void startPostureCalibration(CalibrationType calibrationType) {
        if (started) {
            callback.onFailure(VV330Manager.CalibrationCallback.CALIBRATION_IN_PROCESS, "previous calibration is in processing");
            return;
        }

        // Lying calibration depends on sitting parameters already saved for this device; without
        // them the start fails and no state changes.
        if (calibrationType == CalibrationType.lying) {
            ParamSitting sitting = PostureHandler.getSittingParam(mDevice.getId());
            if (sitting == null) {
                callback.onFailure(VV330Manager.CalibrationCallback.SITTING_CALIBRATION_FIRST_PLEASE, "before do lying calibration, please finish sitting calibration.");
                return;
            }
        }
        if (calibrationType == CalibrationType.sitting) {
            activityCalibrationHelper.startActivityCalibration();
        }

        currentCalibrationType = calibrationType;
        startTime = System.currentTimeMillis();
        callback.onStart();

        //reset cache data
        cache.reset();
        //register data event.
        startMonitorData();
        // Set after bus registration, so teardown triggered by an early full buffer finds started
        // true and unregisters.
        started = true;

        getEcgDeviceMaster(mDevice).startPostureCalibration(currentCalibrationType);

        //register timeout
        timeoutHandler.removeCallbacksAndMessages(null);
        // Fires only if the buffer has not filled within 45 seconds, because a successful
        // doCalibration removes it first. It tears down, logs a timeout event, then reports
        // CALIBRATION_TIMEOUT.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                internalStopCalibration();
                postCalibrationTimeout();
                callback.onFailure(VV330Manager.CalibrationCallback.CALIBRATION_TIMEOUT, "calibration can not receive 30s data during 45 seconds.");
            }
        }, sTimeout);
    }

    public boolean isCalibrating() {
        return started;
    }

    @Subscribe
    public void onDataReceived(CalibrationEvent event) {
        com.brirotro.sdk.model.SampleData sampleData = event.sampleData;
        // Rejects null samples and samples from another device or flash mode.
        if (sampleData == null || !sampleData.getDeviceID().equals(mDevice.getId()) || sampleData.isFlash() != isFlash) {
            return;
        }
        sampleData.putData(DataType.DataKey.posture, currentCalibrationType.ordinal());
        // The first accepted sample sets the buffer's acc and ECG frequencies and acc accuracy for
        // the whole run.
        if (!cache.isInitialized()) {
            int ecgFrequency = sampleData.getData(DataType.DataKey.ecgFrequency);
            int accFrequency = sampleData.getData(DataType.DataKey.accFrequency);
            int accAccuracy = sampleData.getData(DataType.DataKey.accAccuracy);
            cache.init(accFrequency, ecgFrequency, accAccuracy, sCacheSize);
        }
        cache.add(sampleData);
        // min() caps the value at 100; for example, 15 buffered samples give 15 / 30 * 100 = 50.
        int progress = (int) (Math.min(cache.size(), sCacheSize) / (float) sCacheSize * 100);
        callback.onProgress(progress);
        if (cache.isFull()) {
            doCalibration();
        }
    }

    public void startCalibrateLying() {
        startPostureCalibration(CalibrationType.lying);
    }

    public void startCalibrateSitting() {
        startPostureCalibration(CalibrationType.sitting);
    }

    public void stopPostureCalibration() {
        internalStopCalibration();
        callback.onCancel();
    }

}
