/*
 * Keeps a sliding window of the most recent samples, alongside flat float arrays of acceleration
 * and a short array of ECG, each sized for capacitySecond seconds at fixed rates. Each push shifts
 * every array left by one second's worth of values and writes the new sample into the final
 * second. When a sample holds more points than the rate, the new second is filled by taking points
 * at a fixed stride. init must run before push, and clear empties everything and marks the buffer
 * uninitialized so the next init can allocate again.
 */
package com.brirotro.sdk.activity;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FloatSampleBuffer {

    /**
     * While true, later init calls do nothing, so rates and sizes stay fixed until clear.
     */
    public volatile boolean initialed;

    /**
     * Maximum number of samples kept. It equals capacitySecond because every push adds one sample
     * and shifts the arrays by exactly one second.
     */
    public int maxSize;

    public float[] accX;
    public float[] accY;
    public float[] accZ;

    public short[] ecgData;

    public int accHz;
    public int ecgHz;

    public List<SampleData> samples;

    public FloatSampleBuffer() {

    }

    public void init(int accHz, int ecgHz, int capacitySecond) {
        if (!initialed) {
            this.maxSize = capacitySecond;
            this.accHz = accHz;
            this.ecgHz = ecgHz;

            int acc_capacity = capacitySecond * accHz;
            accX = new float[acc_capacity];
            accY = new float[acc_capacity];
            accZ = new float[acc_capacity];

            ecgData = new short[capacitySecond * ecgHz];
            samples = new CopyOnWriteArrayList<>();

            initialed = true;
        }

    }


    public final void fillAcc(SampleData data) {
        Motion[] accList = data.getACC();
        Integer accAccuracy = data.getData(DataType.DataKey.accAccuracy);

        // Takes at most accHz points, picking every step-th one. For example, 50 points at accHz
        // 25 give count 25 and step 2, using indices 0, 2, …, 48. An empty acc list makes count
        // zero, and the division then throws ArithmeticException.
        int count = Math.min(accHz, accList.length);

        int step = accList.length / count;

        // Writes into the last accHz slots, which push has just vacated by shifting.
        int index = accX.length - accHz;
        for (int i = 0; i < count; i++) { // 1 second

            Motion motion = accList[i * step];

            // Scales each raw reading by the accuracy divisor; for example, a reading of 2048 with
            // accuracy 1024 stores 2.0. A missing accAccuracy throws a NullPointerException here.
            accX[index] = motion.getX() / accAccuracy.floatValue();
            accY[index] = motion.getY() / accAccuracy.floatValue();
            accZ[index++] = motion.getZ() / accAccuracy.floatValue();
        }
    }

    public final void fillEcg(SampleData data) {

        int[] ecg = data.getECG();
        int count = Math.min(ecgHz, ecg.length);

        int step = ecg.length / count;

        int index = ecgData.length - ecgHz;
        for (int i = 0; i < count; i++) {
            // Each ECG value is narrowed to short, which keeps only its low 16 bits.
            ecgData[index++] = (short) ecg[i * step];
        }
        // Zeroes the slots of the final second that stay empty when the sample had fewer than
        // ecgHz values.
        Arrays.fill(ecgData, index, ecgData.length, (short) 0);
    }

    public int capacity() {
        // Counted in acc points, capacitySecond * accHz, not in samples.
        return accX.length;
    }

    public int size() {
        return samples.size();
    }

    public void pushAll(List<SampleData> list) {
        for (int i = 0; i < list.size(); i++) {
            push(list.get(i));
        }
    }

    public void push(SampleData sampleData) {

        // Drops the oldest samples once more than maxSize are held.
        samples.add(sampleData);
        while (samples.size() > maxSize) {
            samples.remove(0);
        }

        // Moves all values one second (accHz points) toward index 0 and discards the oldest
        // second. For example, 10 seconds at 25 Hz keeps 225 values and frees the last 25.
        System.arraycopy(accX, accHz, accX, 0, accX.length - accHz);
        System.arraycopy(accY, accHz, accY, 0, accY.length - accHz);
        System.arraycopy(accZ, accHz, accZ, 0, accZ.length - accHz);
        System.arraycopy(ecgData, ecgHz, ecgData, 0, ecgData.length - ecgHz);

        fillAcc(sampleData);
        fillEcg(sampleData);
    }

    public void clear() {
        // Before init the arrays are still null, so there is nothing to clear.
        if (!initialed) {
            return;
        }
        samples.clear();
        Arrays.fill(accX, 0);
        Arrays.fill(accY, 0);
        Arrays.fill(accZ, 0);
        Arrays.fill(ecgData, (short) 0);
        // Resetting the flag lets the next init allocate again with new rates and capacity.
        initialed = false;
    }

    public SampleData get(int i) {
        return samples.get(i);
    }

    public int getAccHz() {
        return accHz;
    }

    public boolean isFull() {
        // True once maxSize samples are held. Because push trims the list to maxSize, it stays
        // true on every later push until clear.
        return samples.size() == maxSize;
    }

    public boolean isInitialized() {
        return initialed;
    }
}
