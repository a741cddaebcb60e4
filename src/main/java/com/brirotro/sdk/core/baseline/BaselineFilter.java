/*
 * Static native filter over a double ECG array, after loading the native library.
 */
package com.brirotro.sdk.core.baseline;

import com.brirotro.sdk.loader.NativeLoader;

public class BaselineFilter {
    static{
        NativeLoader.loadLibrary();
    }

    public static native double[] filter(double[] ecg);
}
