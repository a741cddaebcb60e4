/*
 * Static wrappers for native AES-128 routines; aes128_init takes key and iv strings, and the class
 * initializer loads the native library.
 */
package com.brirotro.sdk.core.aes;

import com.brirotro.sdk.loader.NativeLoader;

public class AES128 {


    static {
        NativeLoader.loadLibrary();
    }

    public static native void aes128_init(String key, String iv);

    public static native byte[] aes128_Encrypt(byte[] data);

    public static native byte[] aes128_Decrypt(byte[] data);
}
