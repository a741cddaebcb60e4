package com.brirotro.sdk.device;

import android.content.Context;

import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.util2.DebugLog;

import java.io.ByteArrayOutputStream;

/**
 * The device's transfer session: a head frame starts a new transfer and keeps its info bytes;
 * each following part is appended to the received data.
 */
public class SessionHandler extends Session {

    public static final String TAG = "SessionHandler";

    public final Context context;
    public final DeviceContext device;
    public byte[] info;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public SessionHandler(Context context, DeviceContext device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public void onPayload(byte[] data) {
        if (headFrame) {
            info = data;
            received.reset();
            receiving = true;
        } else if (receiving) {
            received.write(data, 0, data.length);
        }
        DebugLog.debug(TAG, (headFrame ? "head " : "part ") + data.length + " bytes");
    }
}
