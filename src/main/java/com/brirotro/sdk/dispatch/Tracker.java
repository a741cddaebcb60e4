package com.brirotro.sdk.dispatch;

/**
 * Java side of the SDK's native protocol library (libVeryFitMulti), which SdkApp also loads.
 */
public class Tracker {

    static {
        System.loadLibrary("VeryFitMulti");
    }

    /**
     * Hands the library an event of a type with its value (9216: the watch's connection, 1
     * connected, 2 disconnected); returns the library's result, 0 when it took the event.
     */
    public static native int track(int type, int value);
}
