/*
 * Keeps the most recent capacity samples together with a flat ECG buffer that holds one second of
 * ECG per sample, oldest first. Each add slides the buffer left by one second and writes the
 * newest sample's ECG, down-sampled, into the last second. The buffer is reallocated with zeros
 * whenever the ECG frequency changes.
 */
package com.brirotro.sdk.qrs;

import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SampleCache {
    public List<SampleData> samples = new CopyOnWriteArrayList<>();
    /**
     * Counts both samples kept and seconds held in the buffer.
     */
    public int capacity;

    // ECG values of the cached samples, one second per sample, oldest first
    public volatile Integer cachedFrequency;
    /**
     * Length is frequency times capacity; for example 128 Hz and capacity 5 give 640.
     */
    public double[] ecgBuffer;

    public SampleCache(int capacity) {
        this.capacity = capacity;
    }


    public int size() {
        return samples.size();
    }

    public void add(SampleData sampleData) {
        samples.add(sampleData);
        while (samples.size() > capacity) {
            samples.remove(0);
        }

        Integer nowFrequency = (Integer) sampleData.getData(DataType.DataKey.ecgFrequency);
        // A frequency change discards all buffered ECG, so the older seconds read as zeros.
        if (cachedFrequency == null || !cachedFrequency.equals(nowFrequency)) {
            cachedFrequency = nowFrequency;
            // update buffer size
            ecgBuffer = new double[(cachedFrequency * capacity)];
        }

        // shift ecg to the first
        System.arraycopy(ecgBuffer, cachedFrequency, ecgBuffer, 0, ecgBuffer.length - cachedFrequency);
        // update the latest ecg data
        appendEcg(sampleData);
    }

    public final void appendEcg(SampleData sampleData) {
        int[] ecg = sampleData.getECG();
        // Takes every step-th value. Example: frequency 128 with 256 values gives step 2, so even
        // indices are kept; with 100 values, step is 1 and the last 28 slots are zero-filled.
        int nums = Math.min(cachedFrequency, ecg.length);
        int step = ecg.length / nums;
        // append start from index = lastStart
        int lastStart = ecgBuffer.length - cachedFrequency;
        for (int i = 0; i < nums; i++) {
            ecgBuffer[lastStart++] = ecg[i * step];
        }
        Arrays.fill(ecgBuffer, lastStart, ecgBuffer.length, 0);
    }

    /**
     * Removes only from the list; ecgBuffer keeps its contents.
     */
    public void removeSample(int index) {
        samples.remove(index);
    }

    public List<SampleData> getSamples() {
        return samples;
    }

    /**
     * Resetting the frequency makes the next add reallocate the buffer.
     */
    public void clear() {
        samples.clear();
        cachedFrequency = null;
        ecgBuffer = null;
    }

    public SampleData getSample(int index) {
        return samples.get(index);
    }

}
