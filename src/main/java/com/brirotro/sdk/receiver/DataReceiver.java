package com.brirotro.sdk.receiver;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.model.Device;

/**
 * A decoder of one stream mode's 20-byte frames; what it assembles goes to the listener.
 */
public interface DataReceiver {
    void onFrameReceived(Device device, byte[] frame, DataReceiveListener listener);
}
