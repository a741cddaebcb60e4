package com.brirotro.sdk.rr;

import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

/**
 * Sets the sample's RR interval (ms) and average RR: the last and the mean of its RR intervals
 * above zero. A sample without such intervals keeps no RR.
 */
public class RrInterceptor extends AbstractSampleInterceptor {

    public RrInterceptor(Device device, boolean flash) {
        super(device, flash);
    }

    @Override
    public boolean validate(SampleData sampleData) {
        return sampleData != null && sampleData.getRRI() != null;
    }

    @Override
    public SampleData process(SampleData sampleData) {
        int sum = 0;
        int count = 0;
        int last = -1;
        for (int rri : sampleData.getRRI()) {
            if (rri > 0) {
                sum += rri;
                count++;
                last = rri;
            }
        }
        if (count > 0) {
            sampleData.setRR(last);
            sampleData.setAverageRR(sum / count);
        }
        return sampleData;
    }
}
