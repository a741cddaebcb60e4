package com.brirotro.sdk.parser;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.model.Device;

/**
 * A decoder of the raw frames of the patch's mode-zero stream; what it assembles goes to the
 * listener.
 */
public interface DataReceiver {
    void onRawData(Device device, byte[] data, DataReceiveListener listener);
}
