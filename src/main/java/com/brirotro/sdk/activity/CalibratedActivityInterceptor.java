/*
 * Validates samples the same way as ActivityHandlerInterceptor. Each accepted sample then goes to
 * a per-device ActivityDetector2, together with the calibration stored for the sample's device ID,
 * and the resulting score is written into the sample under activityScore. Because the detector
 * buffers samples, scores depend on earlier samples, and clear() resets that buffer so detection
 * starts over.
 */
package com.brirotro.sdk.activity;

import com.brirotro.sdk.core.activity.ActivityResult;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.Utils;

public class CalibratedActivityInterceptor extends AbstractSampleInterceptor {

    public static final String TAG = "ActivityInterceptor";

    public ActivityDetector2 detector;

    public CalibratedActivityInterceptor(Device device, boolean flash) {
        super(device, flash);
        // One detector per interceptor, built for the device given to the constructor.
        this.detector = new ActivityDetector2(device);
    }

    @Override
    public void clear() {
        this.detector.reset();
    }


    @Override
    public boolean validate(SampleData srcData) {
        Motion[] accList = srcData.getData(DataType.DataKey.acc);
        int[] ecgList = srcData.getData(DataType.DataKey.ecg);
        Integer accAccuracy = srcData.getData(DataType.DataKey.accAccuracy);
        // The null and empty checks mirror ActivityHandlerInterceptor, and each failure logs a
        // warning and rejects the sample.
        if (accList == null || accList.length <= 0) {
            logW(TAG, "empty acc list");
            return false;
        }
        if (ecgList == null || ecgList.length <= 0) {
            logW(TAG, "empty ecg list");
            return false;
        }
        if (accAccuracy == null) {
            logW(TAG, "accAccuracy can not be null");
            return false;
        }
        return super.validate(srcData);
    }

    @Override
    public SampleData process(SampleData srcData) {
        // Calibration is read from storage on every sample, so a value changed with setCalibration
        // takes effect from the next sample.
        double calibration = ActivityDetector2.getCalibration(srcData.getDeviceID());
        ActivityResult result = detector.detect(calibration, srcData);

        // The score is converted with Utils.getInt before storing, and the sample itself is
        // modified and returned.
        srcData.putData(DataType.DataKey.activityScore, Utils.getInt(result.score));
        return srcData;
    }
}
