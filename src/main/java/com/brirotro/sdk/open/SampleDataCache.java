/*
 * Keeps a sliding window of the most recent SIZE (60) samples and, once the window is full, turns
 * it into a DataSet of per-sample ECG, heart rate, accelerometer axes and timing arrays. Writers
 * go through addDataList, which appends and then trims from the head. Readers call getDataSet,
 * which returns null until 60 samples are present or on any failure.
 */
package com.brirotro.sdk.open;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SampleDataCache implements Serializable {

    public static final int SIZE = 6000 / 100;

    public volatile CopyOnWriteArrayList<SampleData> sampleDataList;

    public SampleDataCache() {
        sampleDataList = new CopyOnWriteArrayList<>();
    }

    @Override
    public SampleDataCache clone() {
        SampleDataCache sampleDataCache = new SampleDataCache();
        // CopyOnWriteArrayList.clone copies the list but not its SampleData objects, so both
        // caches share the same samples.
        sampleDataCache.sampleDataList = (CopyOnWriteArrayList<SampleData>) sampleDataList.clone();
        return sampleDataCache;
    }

    public void addData(SampleData... sampleData) {
        addDataList(Arrays.asList(sampleData));
    }

    /**
     * The oldest entries are dropped after appending: 58 held plus 5 added makes 63, so the first
     * three are removed and 60 remain.
     */
    synchronized public void addDataList(List<SampleData> sampleDataList) {
        synchronized (this.sampleDataList) {
            this.sampleDataList.addAll(sampleDataList);
            if (this.sampleDataList.size() >= SIZE) {
                while (this.sampleDataList.size() > SIZE) {
                    this.sampleDataList.remove(0);
                }
            }
        }

    }

    public void clear() {
        this.sampleDataList.clear();
    }

    public DataSet getDataSet() {
        if (getListSize() < SIZE) {
            return null;
        }

        // rebuild data set
        DataSet resSet = new DataSet();
        try {
            int ecgRawLen = SIZE;
            int[][] ecgRaw = new int[ecgRawLen][];
            int[] hrs = new int[ecgRawLen];
            int[][] times = new int[ecgRawLen][];
            int[][] x = new int[ecgRawLen][];
            int[][] y = new int[ecgRawLen][];
            int[][] z = new int[ecgRawLen][];

            for (int i = 0; i < ecgRawLen; i++) {
                SampleData sampleData = sampleDataList.get(i);

                int[] ecgData = sampleData.getData(DataType.DataKey.ecg);
                Motion[] accs = sampleData.getData(DataType.DataKey.acc);
                int[] accOffset = sampleData.getData(DataType.DataKey.accOffset);

                // Sample i fills row i of every array; ECG arrays are stored by reference, not
                // copied.
                ecgRaw[i] = ecgData;
                hrs[i] = sampleData.getHr();
                times[i] = new int[accs.length];
                x[i] = new int[accs.length];
                y[i] = new int[accs.length];
                z[i] = new int[accs.length];
                for (int accIndex = 0; accIndex < accs.length; accIndex++) {
                    x[i][accIndex] = accs[accIndex].getX();
                    y[i][accIndex] = accs[accIndex].getY();
                    z[i][accIndex] = accs[accIndex].getZ();
                }
                // Without an accOffset array, each acc point uses its own offset or, if that is
                // absent, 10000 divided by the point count: 25 points give 400 each. The division
                // only runs inside the loop, so an empty acc array never divides by zero.
                if (accOffset == null) {
                    for (int accIndex = 0; accIndex < accs.length; accIndex++) {
                        times[i][accIndex] = accs[accIndex].getOffset() == null ? (10000 / accs.length) : accs[accIndex].getOffset();
                    }
                } else {
                    times[i] = accOffset;
                }
            }
            int magnification = 1000;
            // Magnification and accuracy are read from the first sample only, defaulting to 1000
            // and 2048.
            if (sampleDataList.get(0).getData(DataType.DataKey.magnification) != null) {
                magnification = (int) sampleDataList.get(0).getData(DataType.DataKey.magnification);
            }
            int acc_accuracy = 2048;
            if (sampleDataList.get(0).getData(DataType.DataKey.accAccuracy) != null) {
                acc_accuracy = (int) sampleDataList.get(0).getData(DataType.DataKey.accAccuracy);
            }

            resSet.magnification = magnification;
            resSet.acc_accuracy = acc_accuracy;
            resSet.hr = hrs;
            resSet.ecg = ecgRaw;
            resSet.times = times;
            resSet.x = x;
            resSet.y = y;
            resSet.z = z;
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        }

        return resSet;
    }


    public int getListSize() {
        return sampleDataList.size();
    }

    /**
     * Returns the live list, so changes made by callers affect the cache directly.
     */
    public CopyOnWriteArrayList<SampleData> getSampleDataList() {
        return sampleDataList;
    }
}
