/*
 * Static native filterEcg over float samples; the reset flag goes straight to native code.
 */
package com.brirotro.sdk.core.ecg;

import com.brirotro.sdk.loader.NativeLoader;

public class KalmanFilter {

    static{
        NativeLoader.loadLibrary();
    }

    public static native float[] filterEcg(final float[] seriesData, boolean reset);
}
