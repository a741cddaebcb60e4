/*
 * Loads the brirotro native library; System.loadLibrary throws UnsatisfiedLinkError if it cannot
 * be found.
 */
package com.brirotro.sdk.loader;

public final class NativeLoader {

    public static void loadLibrary() {
        System.loadLibrary("brirotro");
    }

}
