/*
 * Exposes native activity detection over accelerometer axis arrays and a threshold calibration
 * routine; the static block loads the native library when the class initializes, before any of
 * these methods can run.
 */
package com.brirotro.sdk.core.activity;

import com.brirotro.sdk.loader.NativeLoader;

public class ActivityDetector {

    static {
        NativeLoader.loadLibrary();
    }

    /**
     * 活动检测
     */
    public static native boolean detectActivity(float[] accX, float[] accY, float[] accZ, short[] data);

    public static native ActivityResult detectActivityNew(double sampleRate, double[] accX, double[] accY, double[] accZ, int ecgLen, int snr);


    /**
     * 运动检测阈值标定
     */
    public static native double calibration(double[] accX, double[] accY, double[] accZ, int sampleRate, int threshold);
}
