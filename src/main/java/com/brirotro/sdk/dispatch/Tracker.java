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

    /** Sends a payload to the watch as the command of that id (GPS: 155 config .. 158 message); 0 when queued. */
    public static native int sendCommand(byte[] payload, int id);

    /** Hands the library a control of a type (9472: GPS) with its value; 0 when taken. */
    public static native int sendControl(int type, int value);

    public static native boolean isGpsEnabled();

    public static native int getGpsStatus();

    /** 0 when the watch's GPS data can be synced now. */
    public static native int getGpsSyncState();

    public static native int getGpsDataLength();

    public static native int getGpsRecordCount();

    public static native int getGpsFrameCount();

    public static native int convertValue(int value);

    /** The little-endian 32-bit value at offset. */
    public static native int readInt(byte[] data, int offset);
}
