/*
 * Pairs native compress and decompress routines for int arrays of acceleration data.
 */
package com.brirotro.sdk.core.compress;

import com.brirotro.sdk.loader.NativeLoader;

public class AccCompression {
    static {
        NativeLoader.loadLibrary();
    }

    public static native int[] compression_ACC_data(int[] source);

    public static native int[] decompression_ACC_data(int[] source);
}
