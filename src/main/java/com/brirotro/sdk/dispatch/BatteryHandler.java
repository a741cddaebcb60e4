package com.brirotro.sdk.dispatch;

/**
 * Event processor for the watch's battery. The tree names no code for its events or data and no
 * command that asks for them, so it claims none, and Dispatcher's chain passes over it.
 */
public final class BatteryHandler {

    public static boolean isSupported(final int type) {
        return false;
    }

    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
    }
}
