/*
 * Static entry to a native filtfilt over a double array with a given order.
 */
package com.brirotro.sdk.core.audio;

import com.brirotro.sdk.loader.NativeLoader;

public class HighPassFilter {
    static {
        NativeLoader.loadLibrary();
    }

    public static native double[] filtfilt(double[] input, int order);
}
