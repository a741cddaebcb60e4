/*
 * Declares native afib and pause routines over double rri or rr arrays, each paired with an init
 * that takes a model library name and a file path.
 */
package com.brirotro.sdk.core.afib;

import com.brirotro.sdk.loader.NativeLoader;

public class AfibDetector {
    public static native int afib_init(String modelLibName, String afibHrvFile);

    public static native int[] detectAfib(double[] rri_array);

    static {
        NativeLoader.loadLibrary();
    }

    public static native int pause_init(String modelLibName, String pauseHrvFile);

    public static native int pause_predict(double[] rr_array);

    public static native int afib_predict(double[] rr_array);
}
