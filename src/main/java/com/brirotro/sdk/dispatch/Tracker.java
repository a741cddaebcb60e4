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

    /** Hands the library an event of a type without a value. */
    public static native int track(int type);

    /** Sets the library up: whether it writes to the watch itself, whether it combines frames, and its settings. */
    public static native int sendInit(boolean write, boolean combined, byte[] settings);

    /** Starts the library: from now on it hands the watch's events and data to Dispatcher. */
    public static native int startTracking();

    /** Tells the library whether a watch is bound (1) or not (0). */
    public static native int sendStatus(int bound);

    /** Tells the library that its last frame was written to the watch, so it writes the next one. */
    public static native int onWriteComplete();

    /** Hands the library a packet that the watch notified (at least 20 bytes). */
    public static native int onNotify(byte[] packet);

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
