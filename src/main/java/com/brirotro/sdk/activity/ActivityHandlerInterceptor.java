/*
 * Checks each sample for acc data, ECG data and acc accuracy, then passes accepted samples to a
 * single ActivityHandler. The handler's boolean verdict is stored in the sample under the activity
 * key. clear() forwards to the handler's clear.
 */
package com.brirotro.sdk.activity;

import com.brirotro.sdk.data.stream.activity.ActivityHandler;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

public class ActivityHandlerInterceptor extends AbstractSampleInterceptor {

    public static final String TAG = "ActivityInterceptor";

    public ActivityHandler handler;

    public ActivityHandlerInterceptor(Device device, boolean flash) {
        super(device, flash);
        this.handler = new ActivityHandler();
    }

    @Override
    public void clear() {
        this.handler.clear();
    }


    @Override
    public boolean validate(SampleData srcData) {
        // Each failed check logs a warning and rejects the sample. Only a sample that passes all
        // three checks reaches the base class's own validation.
        Motion[] accList = srcData.getData(DataType.DataKey.acc);
        int[] ecgList = srcData.getData(DataType.DataKey.ecg);
        Integer accAccuracy = srcData.getData(DataType.DataKey.accAccuracy);
        // A null array and an empty array are both rejected.
        if (accList == null || accList.length <= 0) {
            logW(TAG, "empty acc list");
            return false;
        }
        if (ecgList == null || ecgList.length <= 0) {
            logW(TAG, "empty ecg list");
            return false;
        }
        // Rejected here because downstream scaling of acc values depends on the accuracy.
        if (accAccuracy == null) {
            logW(TAG, "accAccuracy can not be null");
            return false;
        }
        return super.validate(srcData);
    }

    @Override
    public SampleData process(SampleData srcData) {
        // Every call goes to the same handler instance, so any state the handler keeps carries
        // over from sample to sample until clear().
        boolean activity = handler.detectActivity(srcData);
        // Nothing is copied: the flag is written into the incoming sample, and that same object is
        // returned.
        SampleData result = srcData;
        result.putData(DataType.DataKey.activity, activity);
        return result;
    }
}
