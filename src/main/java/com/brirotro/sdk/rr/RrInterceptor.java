/*
 * Computes a respiration rate for each incoming sample with one NewRR per interceptor, built for
 * the device when the interceptor is created. validate accepts a sample only when its time, ECG,
 * acceleration, ECG frequency, magnification and acc accuracy are all present. process keeps
 * NewRR's frequency in step with the sample, then writes the rate and the moving average. destroy
 * releases NewRR's handle.
 */
package com.brirotro.sdk.rr;

import com.brirotro.sdk.core.rr.NewRR;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

/**
 * Sets the sample's respiration rate (breaths a minute) and its moving average from NewRR, which
 * reads the sample's ECG, R-wave locations and acceleration. A sample without a valid rate keeps
 * no RR.
 */
public class RrInterceptor extends AbstractSampleInterceptor {

    public final NewRR newRR;

    public RrInterceptor(Device device, boolean flash) {
        super(device, flash);
        newRR = new NewRR(device);
    }

    @Override
    public boolean validate(SampleData sampleData) {
        return sampleData != null && sampleData.getTime() != null && sampleData.getECG() != null
                && sampleData.getData(DataType.DataKey.acc) != null
                && sampleData.getData(DataType.DataKey.ecgFrequency) != null
                && sampleData.getData(DataType.DataKey.magnification) != null
                && sampleData.getData(DataType.DataKey.accAccuracy) != null;
    }

    @Override
    public SampleData process(SampleData sampleData) {
        int frequency = sampleData.getData(DataType.DataKey.ecgFrequency);
        // setFrequency runs only when the sample's ECG frequency differs from NewRR's current one,
        // so a run of samples at one frequency configures NewRR once. process relies on validate
        // having checked ecgFrequency, because the value is unboxed to int here.
        if (frequency != newRR.frequency) {
            newRR.setFrequency(frequency);
        }
        float rr = newRR.processSample(sampleData.getAccAccuracy(), sampleData, sampleData.getMagnification());
        // A rate of zero or below means no valid rate, and the sample's RR is left unset. A
        // positive rate is rounded, so 14.6 becomes 15.
        if (rr > 0) {
            sampleData.setRR(Math.round(rr));
        }
        float average = newRR.getMovingAverage();
        // The average is written only when it is positive, so the sample can carry an average even
        // when this sample gave no rate.
        if (average > 0) {
            sampleData.setAverageRR(Math.round(average));
        }
        return sampleData;
    }

    @Override
    public void destroy() {
        NewRR.newrr_release(newRR.handle);
    }
}
