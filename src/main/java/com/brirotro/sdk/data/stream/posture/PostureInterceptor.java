/*
 * Pipeline stage that writes a posture state into each sample. While the device master reports a
 * pending calibration, it marks the sample as sitting_calibrating or lying_calibrating and skips
 * detection. Otherwise it hands the sample to PostureHandler. isDataValid rejects samples that
 * lack acc data, ECG data or acc accuracy before deferring to the base check.
 */
package com.brirotro.sdk.data.stream.posture;

import com.brirotro.sdk.core.posture.PostureState;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

public class PostureInterceptor extends AbstractSampleInterceptor {

    public static final String TAG = "ActivityInterceptor";

    public PostureHandler postureHandler;

    public PostureInterceptor(Device device, boolean flash) {
        super(device, flash);
        postureHandler = new PostureHandler(device, flash);
    }

    @Override
    public void clear() {
        postureHandler.clear();
    }

    @Override
    public void destroy() {
        postureHandler.clear();
        postureHandler.destroy();
    }

    @Override
    public SampleData interceptData(SampleData sampleData) {
        // Returning here keeps calibration-time samples out of the detection buffer.
        if (getDeviceMaster(device).isCalibrationPending()) {
            if (getDeviceMaster(device).getCalibrationType() == PostureCalibrationHelper.CalibrationType.sitting) {
                sampleData.putData(DataType.DataKey.posture, PostureState.sitting_calibrating.ordinal());
            }else {
                sampleData.putData(DataType.DataKey.posture, PostureState.lying_calibrating.ordinal());
            }
            return sampleData;
        }
        PostureState postureState = postureHandler.detectPosture(sampleData);
        sampleData.putData(DataType.DataKey.posture, postureState.ordinal());
        return sampleData;
    }

    /**
     * PostureHandler initialises its buffer from the accuracy field, so samples without it, or
     * with empty acc or ECG arrays, are rejected here.
     */
    @Override
    public boolean isDataValid(SampleData sampleData) {
        Motion[] acc = sampleData.getData(DataType.DataKey.acc);
        int[] ecg = sampleData.getData(DataType.DataKey.ecg);
        Integer accAccuracy = sampleData.getData(DataType.DataKey.accAccuracy);
        if (acc == null || acc.length <= 0) {
            logW(TAG, "empty acc list");
            return false;
        }
        if (ecg == null || ecg.length <= 0) {
            logW(TAG, "empty ecg list");
            return false;
        }
        if (accAccuracy == null) {
            logW(TAG, "accAccuracy can not be null");
            return false;
        }
        return super.isDataValid(sampleData);
    }

    /**
     * Ignores its parameter and looks up the handler for the interceptor's own device.
     */
    public final EcgDeviceMaster getDeviceMaster(Device device) {
        EcgDeviceMaster deviceMaster = (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(this.device);
        return deviceMaster;
    }
}
