package com.brirotro.sdk.dispatch;

/**
 * Event processor for the watch's reports. The tree names no code, payload or listener for its
 * events or data, so it claims none, and Dispatcher's chain passes over it.
 */
public final class ReportHandler {

    public static boolean isSupported(final int type) {
        return false;
    }

    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
    }
}
