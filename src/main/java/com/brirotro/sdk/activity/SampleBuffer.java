/*
 * Keeps a sliding window of the most recent samples, alongside flat double arrays of acceleration
 * and an int array of ECG, each sized for capacitySecond seconds at fixed rates. Each push shifts
 * every array left by one second's worth of values and fills the final second from the new sample,
 * taking points at a fixed stride when the sample holds more than the rate. init must run before
 * push, and clear empties everything and marks the buffer uninitialized so the next init can
 * allocate again.
 */
package com.brirotro.sdk.activity;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SampleBuffer {

    /**
     * While true, later init calls are ignored, so rates and sizes stay fixed until clear.
     */
    public volatile boolean initialed;

    /**
     * Maximum number of samples kept. It matches capacitySecond because each push adds one sample
     * and shifts the arrays by one second.
     */
    public int maxSize;

    public double[] accX;
    public double[] accY;
    public double[] accZ;

    public int[] ecgData;

    public int accHz;
    public int ecgHz;

    public List<SampleData> samples;

    public SampleBuffer() {

    }

    public void init(int accHz, int ecgHz, int capacitySecond) {
        if (!initialed) {
            this.maxSize = capacitySecond;
            this.accHz = accHz;
            this.ecgHz = ecgHz;

            int acc_capacity = capacitySecond * accHz;
            accX = new double[acc_capacity];
            accY = new double[acc_capacity];
            accZ = new double[acc_capacity];

            ecgData = new int[capacitySecond * ecgHz];
            samples = new CopyOnWriteArrayList<>();

            initialed = true;
        }

    }


    public final void fillAcc(SampleData data) {
        Motion[] accList = data.getACC();
        Integer accAccuracy = data.getData(DataType.DataKey.accAccuracy);

        // Uses at most accHz points, spaced step apart. For example, 100 points at accHz 25 give
        // step 4 and indices 0, 4, …, 96. An empty acc list makes count zero, and the division
        // throws ArithmeticException.
        int count = Math.min(accHz, accList.length);

        int step = accList.length / count;

        // Starts at the final second of the arrays, which push has just shifted free.
        int index = accX.length - accHz;
        for (int i = 0; i < count; i++) { // 1 second

            Motion motion = accList[i * step];

            // Dividing by the accuracy as a double converts raw readings to scaled values; for
            // example, 512 with accuracy 1024 gives 0.5.
            accX[index] = motion.getX() / accAccuracy.doubleValue();
            accY[index] = motion.getY() / accAccuracy.doubleValue();
            accZ[index++] = motion.getZ() / accAccuracy.doubleValue();
        }
    }

    public final void fillEcg(SampleData data) {

        int[] ecg = data.getECG();
        int count = Math.min(ecgHz, ecg.length);

        int step = ecg.length / count;

        int index = ecgData.length - ecgHz;
        for (int i = 0; i < count; i++) {
            // Values are copied as int, with no narrowing.
            ecgData[index++] = ecg[i * step];
        }
        // Zeroes whatever part of the final second was not filled when the sample had fewer than
        // ecgHz values.
        Arrays.fill(ecgData, index, ecgData.length, 0);
    }

    public int capacity() {
        // Counted in acc points, capacitySecond * accHz, rather than in samples.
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

        samples.add(sampleData);
        // Trims the list from the front so it holds at most maxSize samples.
        while (samples.size() > maxSize) {
            samples.remove(0);
        }

        // Discards the oldest second of every array by moving the rest toward index 0, so the new
        // second can be written at the end.
        System.arraycopy(accX, accHz, accX, 0, accX.length - accHz);
        System.arraycopy(accY, accHz, accY, 0, accY.length - accHz);
        System.arraycopy(accZ, accHz, accZ, 0, accZ.length - accHz);
        System.arraycopy(ecgData, ecgHz, ecgData, 0, ecgData.length - ecgHz);

        fillAcc(sampleData);
        fillEcg(sampleData);
    }

    public void clear() {
        // Returns early before init, since the arrays do not exist yet.
        if (!initialed) {
            return;
        }
        samples.clear();
        Arrays.fill(accX, 0);
        Arrays.fill(accY, 0);
        Arrays.fill(accZ, 0);
        Arrays.fill(ecgData, 0);
        // Clearing the flag lets the next init reallocate, possibly with different rates.
        initialed = false;
    }

    public SampleData get(int i) {
        return samples.get(i);
    }

    public int getAccHz() {
        return accHz;
    }

    public boolean isFull() {
        // Becomes true after maxSize pushes and stays true for later pushes, because push trims
        // the list back to maxSize.
        return samples.size() == maxSize;
    }

    public boolean isInitialized() {
        return initialed;
    }
}
