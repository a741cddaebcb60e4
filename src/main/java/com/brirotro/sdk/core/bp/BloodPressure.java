/*
 * Native blood pressure entry points; the static block loads the library through NativeLoader when
 * the class is first initialized, before any native method is called.
 */
package com.brirotro.sdk.core.bp;

import com.brirotro.sdk.loader.NativeLoader;

/**
 * Blood pressure estimation from ECG and ACC windows, in the native libbrirotro.
 */
public class BloodPressure {
    static {
        NativeLoader.loadLibrary();
    }

    /**
     * Takes the same inputs as estimate_bp_new; this one returns an int array, the other a
     * BP_Result.
     */
    public static native int[] estimate_bp(int magnification, int acc_accuracy, int[][] ecg, int[][] times, int[][] x, int[][] y, int[][] z);

    public static native BP_Result estimate_bp_new(int magnification, int acc_accuracy, int[][] ecg, int[][] times, int[][] x, int[][] y, int[][] z);

    public static native void init_calibrate(int magnification, int acc_accuracy, int[][] ecg, int[][] times, int[][] x, int[][] y, int[][] z,
                                             int bp_sys, int bp_dia, int age, int gender, int ethnicity, int height, int weight);
}
