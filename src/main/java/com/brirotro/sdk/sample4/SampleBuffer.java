/*
 * Keeps a sliding window of the last maxDataSize samples, alongside flat accelerometer and ECG
 * arrays that hold one frequency-sized block per sample, oldest first. Each add caps the list at
 * the limit, shifts every array left by one block and writes the new sample into the last block.
 * init must run before add, since it allocates the list and arrays; later init calls are ignored
 * until reset clears everything and marks the buffer uninitialized.
 */
package com.brirotro.sdk.sample4;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SampleBuffer {

    /**
     * Volatile so a change made by init or reset on one thread is seen by isInitialized on others.
     */
    public volatile boolean initialized;
    public List<SampleData> samples;

    public int maxDataSize;
    public int[] accX;
    public int[] accY;
    public int[] accZ;
    public int[] ecgData;
    public int accFrequency;
    public int ecgFrequency;

    public Integer accAccuracy;

    public void init(int accFrequency, int ecgFrequency,Integer accAccuracy, int maxDataSize) {
        if (initialized) {
            return;
        }

        this.maxDataSize = maxDataSize;
        this.accFrequency = accFrequency;
        this.ecgFrequency = ecgFrequency;
        this.accAccuracy = accAccuracy;

        samples = new CopyOnWriteArrayList<SampleData>();

        // Example: accFrequency 25 and maxDataSize 10 give 250 slots per axis.
        accX = new int[accFrequency * maxDataSize];
        accY = new int[accFrequency * maxDataSize];
        accZ = new int[accFrequency * maxDataSize];
        ecgData = new int[ecgFrequency * maxDataSize];

        initialized = true;
    }

    public int size() {
        return samples.size();
    }

    public int getAccAccuracy() {
        return accAccuracy;
    }

    /**
     * Fills the last accFrequency slots, taking every step-th reading: 50 readings at frequency 25
     * give step 2 and indices 0, 2, …, 48. An empty reading array makes count zero and the
     * division throws ArithmeticException.
     */
    public final void appendAcc(SampleData d) {
        Motion[] accArray = d.getACC();
        // 最多取 accFrequency 个等间隔采样, 避免 Device 出错时采样数过多
        int count = Math.min(accFrequency, accArray.length);
        int step = accArray.length / count;
        int index = accX.length - accFrequency;
        for (int i = 0; i < count; i++) {
            Motion acc = accArray[i * step];
            accX[index] = acc.getX();
            accY[index] = acc.getY();
            accZ[index] = acc.getZ();
            index++;
        }
    }

    public final void appendEcg(SampleData d) {
        int[] ecgArray = d.getECG();
        // 最多取 ecgFrequency 个等间隔采样, 避免 Device 出错时采样数过多
        int count = Math.min(ecgFrequency, ecgArray.length);
        int step = ecgArray.length / count;
        int index = ecgData.length - ecgFrequency;
        for (int i = 0; i < count; i++) {
            ecgData[index] = ecgArray[i * step];
            index++;
        }
        // With fewer than ecgFrequency readings, the rest of the last block is zeroed rather than
        // keeping values shifted in by add.
        Arrays.fill(ecgData, index, ecgData.length, 0);
    }

    public void addAll(List<SampleData> sampleDatas) {
        for (int i = 0; i < sampleDatas.size(); i++) {
            add(sampleDatas.get(i));
        }
    }

    public void add(SampleData sampleData) {
        samples.add(sampleData);
        // 保证数据大小
        while (samples.size() > maxDataSize) {
            samples.remove(0);
        }

        // Shifts each array left one block: with 250 slots and frequency 25, slots 25–249 move to
        // 0–224 and 225–249 are rewritten by the append calls. The shift runs before the window is
        // full too, so early blocks remain zero.
        System.arraycopy(accX, accFrequency, accX, 0, accX.length - accFrequency);
        System.arraycopy(accY, accFrequency, accY, 0, accY.length - accFrequency);
        System.arraycopy(accZ, accFrequency, accZ, 0, accZ.length - accFrequency);
        System.arraycopy(ecgData, ecgFrequency, ecgData, 0, ecgData.length - ecgFrequency);

        appendAcc(sampleData);
        appendEcg(sampleData);
    }

    public SampleData get(int index) {
        return samples.get(index);
    }

    public void reset() {
        if (!initialized) {
            return;
        }
        samples.clear();
        Arrays.fill(accX, 0);
        Arrays.fill(accY, 0);
        Arrays.fill(accZ, 0);
        Arrays.fill(ecgData, 0);
        // Marking it uninitialized lets the next init reallocate with new frequencies and size.
        initialized = false;
    }

    public int getAccFrequency() {
        return accFrequency;
    }

    public boolean isFull() {
        // add trims the list, so size never exceeds maxDataSize and equality marks a full window.
        return size() == maxDataSize;
    }

    public boolean isInitialized() {
        return initialized;
    }

}
