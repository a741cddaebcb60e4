/*
 * Protocol bound to packet code 112, using the accelerometer frame layout; its name is the code in
 * hex.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame.AccelerometerFrameParser;
import com.brirotro.sdk.model.Device;

public class Type112Protocol extends AccelerometerFrameParser {

    public static final int[] CODES = new int[]{112};
    /**
     * For example, Integer.toHexString(112) gives "70", so the name is "0x70".
     */
    public static final String HEX_ID = "0x" + Integer.toHexString(112);

    public Type112Protocol(Device device, AckHandler ackHandler, SampleCallback callback) {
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
