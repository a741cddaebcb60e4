/*
 * Detects activity one sample at a time: each sample is pushed into a FloatSampleBuffer, and once
 * the buffer is full its accelerometer and ECG arrays go to BrirotroLibrary.detectActivity. It
 * returns false for null input and while the buffer is not yet full.
 */
package com.brirotro.sdk.data.stream.activity;

import com.brirotro.sdk.activity.FloatSampleBuffer;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.model.SampleData;

public class ActivityHandler {
    private final FloatSampleBuffer cache = new FloatSampleBuffer();

    public void clear() {
        this.cache.clear();
    }

    public boolean detectActivity(SampleData sampleData) {
        if (sampleData == null) return false;
        boolean activity = false;
        if (!this.cache.isInitialized()) {
            // The buffer is initialized lazily on the first sample, with fixed arguments 5, 128
            // and 3.
            cache.init(5, 128, 3);
        }
        this.cache.push(sampleData);
        if (this.cache.isFull()) {
            activity = BrirotroLibrary
                    .detectActivity(cache.accX, cache.accY, cache.accZ, cache.ecgData);
        }
        return activity;
    }

}
