/*
 * Protocol bound to packet code 240, using the accelerometer frame layout, named "0xf0".
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame.AccelerometerFrameParser;
import com.brirotro.sdk.model.Device;

public class Type240Protocol extends AccelerometerFrameParser {

    public static final int[] CODES = new int[]{240};
    public static final String HEX_ID = "0x" + Integer.toHexString(240);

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

    public Type240Protocol(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }

    @Override
    public String getName() {
        return HEX_ID;
    }
}
