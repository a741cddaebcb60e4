/*
 * Runs one activity calibration for a single device. startActivityCalibration registers on the
 * event bus and arms a 45-second main-thread timeout. onDataReceived, fed from the bus or from the
 * calibration overloads, buffers matching samples and reports progress until the buffer is full.
 * doCalibration then derives a value from the buffered accelerometer axes and fails if any
 * buffered sample reads as activity; otherwise it stores the value for the device and reports
 * success. Every ending goes through internalStopCalibration, and success, failure and timeout are
 * also saved as cloud events carrying startTime and endTime.
 */
package com.brirotro.sdk.data.stream.activity;

import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.activity.ActivityDetector2;
import com.brirotro.sdk.activity.SampleBuffer;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.core.activity.ActivityDetector;
import com.brirotro.sdk.device.vv330.VV330Manager;
import com.brirotro.sdk.event.CalibrationEvent;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityCalibrationHelper {
    private Handler timeoutHandler;

    public Device mDevice;
    public boolean isFlash;
    public VV330Manager.CalibrationCallback callback;
    public ActivityDetector2 handler;
    public SampleBuffer cache;

    /**
     * This is the buffer size passed to init and also the divisor for progress, so progress
     * reaches 100 once 30 samples are held.
     */
    private static final int sCacheSize = 30;

    /**
     * Marked volatile because it is written both by callers and by the timeout runnable on the
     * main looper; internalStopCalibration does nothing while it is false.
     */
    private volatile boolean started;
    private long startTime;
    private long endTime;

    /**
     * This is the delay in milliseconds for postDelayed, which is 45 seconds.
     */
    private static final int sTimeout = 45000;

    public ActivityCalibrationHelper(Device device, boolean isFlash, VV330Manager.CalibrationCallback callback) {
        this.mDevice = device;
        this.isFlash = isFlash;
        this.callback = callback;
        // Bound to the main looper, so the timeout runnable always runs on the main thread.
        timeoutHandler = new Handler(Looper.getMainLooper());
        handler = new ActivityDetector2(mDevice);
        cache = new SampleBuffer();
    }

    private void doCalibration() {
        // Rates of 200 or more are replaced by 270 before calibration; for example, 250 becomes
        // 270, while 100 passes through unchanged.
        int freq = cache.getAccHz();
        if (freq >= 200) {
            freq = 270;
        }
        // doCalibration is reached only from onDataReceived after the buffer reports that it is
        // full.
        double calibration = ActivityDetector
                .calibration(cache.accX, cache.accY, cache.accZ, cache.capacity(), freq);
        // A single sample detected as activity under the new value fails the whole run. The stop
        // happens first so no more samples are taken, and endTime is set before the cloud event
        // that records it.
        for (int i = 0; i < cache.size(); i++) {
            if (handler.detect(calibration, cache.get(i)).isActivity()) {
                internalStopCalibration();
                endTime = System.currentTimeMillis();
                callback.onFailure(VV330Manager.CalibrationCallback.CALIBRATION_FAILED, "calibration failure, please try again.");
                postCalibrationFailure(VV330Manager.CalibrationCallback.CALIBRATION_FAILED, "calibration failure, please try again.");
                return;
            }
        }
        // Stopping before onSuccess means a callback that calls startActivityCalibration again is
        // not rejected as in process. The value is then kept per device id through
        // ActivityDetector2.setCalibration.
        internalStopCalibration();
        Map<String, Object> map = new HashMap<>();
        map.put("calibration", calibration);
        callback.onSuccess(map);
        ActivityDetector2.setCalibration(mDevice.getId(), calibration);
        endTime = System.currentTimeMillis();
        postCalibrationSuccess(calibration);
    }

    private void internalStopCalibration() {
        // Returns early when not started, so repeated stops after the first one do nothing here.
        if (!started) return;
        // Passing a null token removes every pending callback on this handler, which cancels the
        // armed timeout.
        timeoutHandler.removeCallbacksAndMessages(null);
        cache.clear();
        if (EventBusHelper.getDefault().isRegistered(this)) {
            EventBusHelper.getDefault().unregister(this);
        }
        started = false;
    }

    private void postCalibrationFailure(int code, String msg) {
        CloudEvent e = CloudEvent.userEvent(mDevice.getSn(),
                startTime, endTime, "activity calibration: failure")
                .setSubtype("ActivityCalibration");
        e.put("code", code);
        e.put("msg", msg);
        DatabaseManager.postCloudEventSave(e);
    }

    private void postCalibrationSuccess(double calibration) {
        CloudEvent e = CloudEvent.userEvent(mDevice.getSn(), startTime, endTime, "activity calibration: success").setSubtype("ActivityCalibration");
        e.put("calibration", calibration);
        DatabaseManager.postCloudEventSave(e);
    }

    private void postCalibrationTimeout() {
        CloudEvent e = CloudEvent.userEvent(mDevice.getSn(), startTime, endTime, "activity calibration: timeout").setSubtype("ActivityCalibration");
        DatabaseManager.postCloudEventSave(e);
    }

    private void startMonitorData() {
        // The check avoids registering the same subscriber twice, which greenrobot EventBus
        // rejects with an exception.
        if (!EventBusHelper.getDefault().isRegistered(this)) {
            EventBusHelper.getDefault().register(this);
        }
    }


    /**
     * Each sample is wrapped in a CalibrationEvent and handled on the same path as bus events.
     * onDataReceived does not check started.
     */
    public void calibration(SampleData... sampleData) {
        for (SampleData e : sampleData) {
            CalibrationEvent ae = new CalibrationEvent();
            ae.sampleData = e;
            onDataReceived(ae);
        }
    }

    public void calibration(List<SampleData> sampleData) {
        for (SampleData e : sampleData) {
            CalibrationEvent ae = new CalibrationEvent();
            ae.sampleData = e;
            onDataReceived(ae);
        }
    }

    @Subscribe
    public void onDataReceived(CalibrationEvent unit) {
        SampleData sampleData = unit.sampleData;
        // Samples from another device id, or whose flash flag differs from this helper's, are
        // ignored.
        if (!sampleData.getDeviceID().equals(mDevice.getId()) || sampleData.isFlash() != isFlash) {
            return;
        }
        // The buffer is configured once, from the acc and ecg rates of the first accepted sample.
        if (!cache.isInitialized()) {
            int acc_sample_rate = sampleData.getData(DataType.DataKey.accFrequency);
            int ecg_sample_rate = sampleData.getData(DataType.DataKey.ecgFrequency);
            int acc_precision = sampleData.getData(DataType.DataKey.accAccuracy);
            cache.init(acc_sample_rate, ecg_sample_rate, sCacheSize);
        }
        cache.push(sampleData);
        // The percentage is capped at 100. For example, 12 samples gives 12/30 = 0.4, so 40; the
        // float divisor keeps that division from truncating to 0.
        int progress = (int) ((Math.min(cache.size(), sCacheSize) / (float) sCacheSize) * 100);
        callback.onProgress(progress);
        if (cache.isFull()) {
            // do calibration
            doCalibration();
        }
    }

    public void startActivityCalibration() {
        // A second start while a run is active reports CALIBRATION_IN_PROCESS and leaves the
        // running calibration untouched.
        if (started) {
            callback.onFailure(VV330Manager.CalibrationCallback.CALIBRATION_IN_PROCESS, "previous calibration is in processing");
            return;
        }
        startTime = System.currentTimeMillis();
        callback.onStart();
        // The buffer is cleared before registering, so samples from an earlier run are not
        // counted.
        cache.clear();
        startMonitorData();
        started = true;
        // Any earlier timeout is removed before the new one is armed.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // On timeout the run is stopped and the timeout event is saved before onFailure is
                // called.
                internalStopCalibration();
                endTime = System.currentTimeMillis();
                postCalibrationTimeout();
                callback.onFailure(VV330Manager.CalibrationCallback.CALIBRATION_TIMEOUT, "calibration can not receive 30s data during 45 seconds.");
            }
        }, sTimeout);
    }

    public void stopActivityCalibration() {
        // onCancel is reported even when no calibration was running.
        internalStopCalibration();
        callback.onCancel();
    }
}
