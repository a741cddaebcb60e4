/*
 * Protocol bound to packet code 235, using the standard frame layout, named "0xeb".
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame.StandardFrameParser;
import com.brirotro.sdk.model.Device;

public class Type235Protocol extends StandardFrameParser {

    public static final int[] CODES = new int[]{235};
    public static final String HEX_ID = "0x" + Integer.toHexString(235);

    /**
     * Always false, so samples from this protocol are never flagged as flash and always keep the
     * device's own RSSI.
     */
    @Override
    public boolean isOutdated(Long time) {
        return false;
    }
    @Override
    public int[] getCodes() {
        return CODES;
    }

    public Type235Protocol(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }

    @Override
    public String getName() {
        return HEX_ID;
    }
}
