package com.brirotro.sdk.device;

import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.util2.DebugLog;

import java.util.Arrays;

/**
 * Takes the frames of command 16 (the device's acknowledgement of a command) from FrameDispatcher.
 * Nothing in the program reads their content, so the payload is only logged.
 */
public class AckHandler extends DataReceiver {

    public final DeviceContext device;

    public AckHandler(DeviceContext device) {
        this.device = device;
    }

    @Override
    public void onPayload(byte[] data) {
        DebugLog.debug("AckHandler", Arrays.toString(data));
    }
}
