/*
 * Native ECG compress and decompress over int arrays; only compression also takes a frequency.
 */
package com.brirotro.sdk.core.compress;

import com.brirotro.sdk.loader.NativeLoader;

public class EcgCompression {
    static{
        NativeLoader.loadLibrary();
    }

    public static native int[] compression_data(int[] data, int frequency);

    public static native int[] decompression_data(int[] source);
}
