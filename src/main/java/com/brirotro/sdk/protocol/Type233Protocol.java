/*
 * Protocol bound to packet code 233, using the extended frame layout, named "0xe9".
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame.ExtendedFrameParser;
import com.brirotro.sdk.model.Device;

public class Type233Protocol extends ExtendedFrameParser {

    public static final int[] CODES = new int[]{233};
    public static final String HEX_ID = "0x" + Integer.toHexString(233);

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

    public Type233Protocol(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }

    @Override
    public String getName() {
        return HEX_ID;
    }
}
