package com.brirotro.sdk.device;

import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.util2.DebugLog;

import java.util.Arrays;

/**
 * Takes the frames of command -113 (events the device reports) from FrameDispatcher.
 * Nothing in the program reads their content, so the payload is only logged.
 */
public class EventHandler extends DataReceiver {

    public final DeviceContext device;

    public EventHandler(DeviceContext device) {
        this.device = device;
    }

    @Override
    public void onPayload(byte[] data) {
        DebugLog.debug("EventHandler", Arrays.toString(data));
    }
}
