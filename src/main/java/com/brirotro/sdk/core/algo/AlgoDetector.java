/*
 * Wraps one native handle: the constructor calls create() through initInstance and stores the
 * result in instance, and detect passes that handle with ECG and three acceleration axis arrays to
 * the native algo.
 */
package com.brirotro.sdk.core.algo;

import com.brirotro.sdk.loader.NativeLoader;

public class AlgoDetector {

    static{
        NativeLoader.loadLibrary();
    }

    /**
     * Starts at -1, but the constructor always replaces it with the value from create().
     */
    public long instance = -1;

    public native AlgoResult algo(long instance, int[] ecg, long timestamp, int[] acc_x, int[] acc_y, int[] acc_z, int ecg_frequency, int sampling_frequency);

    public native long create();

    public void initInstance() {
        instance = create();
    }


    public AlgoResult detect(int[] ecg, long timestamp, int[] acc_x, int[] acc_y, int[] acc_z, int ecg_frequency, int sampling_frequency){
        return algo(instance, ecg, timestamp, acc_x, acc_y, acc_z, ecg_frequency, sampling_frequency);
    }

    public AlgoDetector() {
        initInstance();
    }
}
