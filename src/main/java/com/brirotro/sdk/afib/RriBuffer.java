/*
 * Collects RRI values from time-continuous samples and hands them out in fixed windows of
 * WINDOW_SIZE intervals converted to seconds. collectWindow checks each sample against the
 * previous one and restarts both buffers on a gap. It then appends the sample's intervals and,
 * once enough are held, removes one window's worth. Samples seen since the last clear stay in
 * sampleList, which getSampleList exposes.
 */
package com.brirotro.sdk.afib;

import com.brirotro.sdk.data.stream.afib.EventHandler;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.ArrayList;

public class RriBuffer {

    public static final int WINDOW_SIZE = 50;

    public ArrayList<SampleData> sampleList;
    public ArrayList<Integer> rriBuffer;
    public SampleData previousSample;
    public boolean flash;


    public RriBuffer(boolean mFlash) {
        this.flash = mFlash;
        rriBuffer = new ArrayList<>();
        sampleList = new ArrayList<>();
    }

    public ArrayList<SampleData> getSampleList() {
        return sampleList;
    }

    /**
     * Returns null until 50 intervals are buffered; any extra intervals stay for the next window.
     * Example: 800 ms becomes 0.8.
     */
    public double[] collectWindow(SampleData data) {
        double[] windowValue = null;
        if (data == null) {
            return null;
        }

        if (previousSample == null) {
            addSample(data);
            return null;
        }

        boolean isContinious = isContinuous(previousSample, data);
        if (!isContinious) {
            EventHandler.log("isContinious = false, preData = " + previousSample + ", data = " + data, flash);
            clearBuffers();
            addSample(data);
            return null;
        }

        addSample(data);
        if (rriBuffer.size() < WINDOW_SIZE) {
            return null;
        }

        // RRI 毫秒转换为秒
        windowValue = new double[WINDOW_SIZE];
        for (int i = 0; i < WINDOW_SIZE; i++) {
            windowValue[i] = rriBuffer.remove(0) / 1000.0;
        }
        return windowValue;
    }


    /**
     * Samples 3000 ms or more apart, or with equal or decreasing times, count as a break; a
     * missing time fails the unboxing, which is caught and also counts as a break.
     */
    public final boolean isContinuous(SampleData pre, SampleData current) {
        if (pre == null || current == null) {
            throw new RuntimeException("can not compare a null data");
        }

        long timeDiff;
        try {
            long preTimeLong = pre.getData(DataType.DataKey.time);
            long currentTimeLong = current.getData(DataType.DataKey.time);
            timeDiff = currentTimeLong - preTimeLong;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (0 < timeDiff && timeDiff < 3000L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops at the first non-positive interval, so [800, 0, 790] adds only 800; the sample itself
     * is still recorded.
     */
    public final void addSample(SampleData data) {
        previousSample = data;
        sampleList.add(data);
        int[] rris = data.getData(DataType.DataKey.rri);
        if (rris != null && rris.length > 0) {
            for (int i = 0; i < rris.length; i++) {
                if (rris[i] <= 0) {
                    return;
                }
                rriBuffer.add(rris[i]);
            }
        }
    }

    /**
     * Unlike clearBuffers, also forgets the previous sample, so the next sample starts a fresh run
     * without a continuity check.
     */
    public void reset() {
        clearBuffers();
        previousSample = null;
    }

    public void clearBuffers() {
        sampleList.clear();
        rriBuffer.clear();
    }

}
