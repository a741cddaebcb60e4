package com.brirotro.sdk.sampling;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sliding window of the newest maxDataSize samples, with one frequency-sized slot per sample in
 * the acc and ECG arrays.
 */
public class SampleWindow {

    public List<SampleData> samples;         // sample source data
    public double[] accX;                    // factorized accelerometer value
    public double[] accY;
    public double[] accZ;
    public int[]    ecgBuffer;               // ecg buffer, just a copy of ecg from each of sample data

    public Integer accAccuracy;
    public int accFrequency;
    public int ecgFrequency;

    public volatile boolean initialized;     // if initialized or not
    public int maxDataSize;                  // max size of sample window.

    /**
     * Only the first call takes effect until reset; later calls with other sizes are ignored.
     */
    public void initialize(int accFrequency, int ecgFrequency, Integer accAccuracy, int maxDataSize) {
        if (!initialized) {
            this.maxDataSize    = maxDataSize;
            this.accFrequency   = accFrequency;
            this.ecgFrequency   = ecgFrequency;
            this.accAccuracy    = accAccuracy;
            this.samples        = new CopyOnWriteArrayList<>();
            // Example: maxDataSize 5 and accFrequency 25 give 125 values per axis.
            this.accX           = new double[maxDataSize * accFrequency];          // the last n seconds of accelerometer data(sliding window)
            this.accY           = new double[maxDataSize * accFrequency];
            this.accZ           = new double[maxDataSize * accFrequency];
            this.ecgBuffer      = new int[maxDataSize * ecgFrequency];             // the last n seconds of ecg data
            this.initialized    = true;
        }
    }

    /**
     * Get size of window, sample data count in the window.
     *
     * @return size of samples in the window.
     */
    public int size() {
        return samples.size();
    }

    public final void appendEcg(SampleData sample) {
        int[] array = sample.getECG();                                // an array of ECG
        // Takes at most ecgFrequency values by striding. 256 values at 128 Hz give step 2. An
        // empty array makes length 0, and the division throws ArithmeticException.
        int length = Math.min(ecgFrequency, array.length);  // protect, length < sample data length
        int step = array.length / length;                   // sampling step through the source array
        // Writes into the last slot. A shorter array leaves that slot's tail at zero.
        int index = ecgBuffer.length - ecgFrequency;        // sliding index
        for (int i = 0; i < length; i++) {
            ecgBuffer[index++] = array[i * step];
        }
        Arrays.fill(ecgBuffer, index, ecgBuffer.length, 0);
    }

    public final void appendAcc(SampleData sample) {
        Motion[] array = sample.getACC();                             // an array of acceleration
        int length = Math.min(accFrequency, array.length);  // protect, length < sample data length
        int step = array.length / length;                   // sampling step through the source array
        int index = accX.length - accFrequency;             // sliding index
        for (int i = 0; i < length; i++) {
            Motion motion = array[i * step];
            // accAccuracy must be non-null, since it is unboxed here.
            accX[index] = motion.getX() / accAccuracy.doubleValue();
            accY[index] = motion.getY() / accAccuracy.doubleValue();
            accZ[index] = motion.getZ() / accAccuracy.doubleValue();
            index++;
        }
    }

    public List<SampleData> getSamples() {
        return samples;
    }

    public void addSamples(List<SampleData> samples) {
        for (int i = 0; i < samples.size(); i++) {
            addSample(samples.get(i));
        }
    }

    public void addSample(SampleData sample) {
        samples.add(sample);

        // drop items over the size
        while (samples.size() > maxDataSize) {
            samples.remove(0);
        }

        // The shift must run before appending. It drops the oldest slot and frees the last one for
        // the new sample.
        System.arraycopy(accX, accFrequency, accX, 0, accX.length - accFrequency);
        System.arraycopy(accY, accFrequency, accY, 0, accY.length - accFrequency);
        System.arraycopy(accZ, accFrequency, accZ, 0, accZ.length - accFrequency);
        System.arraycopy(ecgBuffer, ecgFrequency, ecgBuffer, 0, ecgBuffer.length - ecgFrequency);

        // append new items
        appendAcc(sample);
        appendEcg(sample);
    }

    public SampleData getSample(int index) {
        return samples.get(index);
    }

    public void reset() {
        if (!initialized)
            return;
        samples.clear();
        Arrays.fill(accX, 0);
        Arrays.fill(accY, 0);
        Arrays.fill(accZ, 0);
        Arrays.fill(ecgBuffer, 0);
        // Clearing initialized lets the next initialize reallocate with new sizes.
        initialized = false;
    }

    public boolean isFull() {
        return size() == maxDataSize;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
