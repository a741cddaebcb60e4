/*
 * Handles parameter-change reports of type 577. The payload bytes are decoded to JSON text and
 * parsed with Gson into a ParaChangePayload, which is then handed to ModeBroadcaster. Result-code
 * events are accepted but do nothing, so only the data path does work.
 */
package com.brirotro.sdk.dispatch;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.ModeBroadcaster;
import com.brirotro.sdk.health3.ParaChangePayload;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Event processor for device parameter changes.
 */

public final class DeviceParaChangedHandler {

    public static boolean isSupported(final int type) {
        if (type == 577)
            return true;
        return false;
    }

    public static void handleEvent(final int type, final int errorCode, final int revision) {

    }

    /**
     * Any type other than 577 passes through the switch with no action.
     */
    public static void handleData(final int type, final byte[] data, final int revision) {
        switch (type) {
            case 577: {
                parseParaChanged(data);
            }
            break;
        }
    }

    public static void parseParaChanged(byte[] data) {
        String jsonString = ByteDecoder.decode(data);
        // TextUtils.isEmpty is true for null or zero-length text; such input is logged and dropped
        // before Gson runs, so nothing is broadcast.
        if (TextUtils.isEmpty(jsonString)) {
            LogTool.logError("DeviceParaChangedHandler", "jsonString is null");
            return;
        }
        Gson gson = new Gson();
        ParaChangePayload payload = gson.fromJson(jsonString, ParaChangePayload.class);
        ModeBroadcaster.broadcastParaChange(payload);
    }


}
