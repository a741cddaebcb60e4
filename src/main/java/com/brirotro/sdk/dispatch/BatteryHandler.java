package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.health3.BatteryInfo2;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Data processor for the watch's battery information, JSON data handed to the DeviceEventCallbacks
 * listeners. The tree names no code for it; the stand-in library sends it under 250.
 */
public final class BatteryHandler {

    public static final int BATTERY_INFO = 250;

    public static boolean isSupported(final int type) {
        return type == BATTERY_INFO;
    }

    /**
     * The battery arrives on the data path only; events are not acted on.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
        if (type == BATTERY_INFO) {
            BatteryInfo2 info = new Gson().fromJson(ByteDecoder.decode(data), BatteryInfo2.class);
            DeviceEventCallbacks.notifyListeners(listener -> listener.onGetBatteryInfo(info));
        }
    }
}
