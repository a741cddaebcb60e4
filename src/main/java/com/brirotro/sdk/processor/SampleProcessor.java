package com.brirotro.sdk.processor;

import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

/**
 * A step of the sample chain that converts the ECG of each valid sample to millivolts.
 */
public abstract class SampleProcessor extends AbstractSampleInterceptor {

    public SampleProcessor(Device device, boolean flash) {
        super(device, flash);
    }

    /** Whether the sample can be converted; subclasses add their own checks. */
    public boolean isValid(SampleData sampleData) {
        return true;
    }

    public abstract SampleData convertToMillivolt(SampleData sampleData);

    @Override
    public boolean accept(SampleData sampleData) {
        return isValid(sampleData);
    }

    @Override
    public SampleData process(SampleData sampleData) {
        return convertToMillivolt(sampleData);
    }
}
