/*
 * Protocol bound to packet code 236, using the temperature frame layout, named "0xec".
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame.TemperatureFrameParser;
import com.brirotro.sdk.model.Device;

public class Type236Protocol extends TemperatureFrameParser {

    public static final int[] CODES = new int[]{236};
    public static final String HEX_ID = "0x" + Integer.toHexString(236);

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

    public Type236Protocol(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }

    @Override
    public String getName() {
        return HEX_ID;
    }
}
