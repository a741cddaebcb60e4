package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.health3.LiveData;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Data processor for the watch's live sensor data, JSON data handed to the DeviceEventCallbacks
 * listeners. The tree names no code for it; the watch answers under 206, the code of the command
 * that asks for it.
 */
public final class SensorHandler {

    public static final int LIVE_DATA = 206;

    public static boolean isSupported(final int type) {
        return type == LIVE_DATA;
    }

    /**
     * Live data arrives on the data path only; events are not acted on.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
        if (type == LIVE_DATA) {
            LiveData live = new Gson().fromJson(ByteDecoder.decode(data), LiveData.class);
            DeviceEventCallbacks.notifyListeners(listener -> listener.onGetLiveData(live));
        }
    }
}
