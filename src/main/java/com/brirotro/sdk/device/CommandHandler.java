package com.brirotro.sdk.device;

import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.util2.DebugLog;

import java.util.Arrays;

/**
 * Takes the frames of command -127 (replies to commands) from FrameDispatcher.
 * Nothing in the program reads their content, so the payload is only logged.
 */
public class CommandHandler extends DataReceiver {

    public final DeviceContext device;

    public CommandHandler(DeviceContext device) {
        this.device = device;
    }

    @Override
    public void onPayload(byte[] data) {
        DebugLog.debug("CommandHandler", Arrays.toString(data));
    }
}
