/*
 * Protocol bound to packet code 108, using the temperature frame layout; its name is the code in
 * hex.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame.TemperatureFrameParser;
import com.brirotro.sdk.model.Device;

public class Type108Protocol extends TemperatureFrameParser {

    public static final int[] CODES = new int[]{108};
    /**
     * For example, Integer.toHexString(108) gives "6c", so the name is "0x6c".
     */
    public static final String HEX_ID = "0x" + Integer.toHexString(108);

    public Type108Protocol(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }

    @Override
    public int[] getCodes() {
        return CODES;
    }

    @Override
    public String getName() {
        return HEX_ID;
    }
}
