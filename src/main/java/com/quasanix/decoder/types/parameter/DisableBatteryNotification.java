/*
 * Converts one boolean that turns battery notifications off between a parameter payload and a
 * field, reading and writing only the byte at offset 0.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DisableBatteryNotification extends Parameter {

    public static final int ID = 32;

    private boolean batteryOff;

    public static DisableBatteryNotification fromPayload(byte[] payload) {

        DisableBatteryNotification parameter = new DisableBatteryNotification();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.batteryOff = booleanFromPayload(buffer, 0);

        return parameter;
    }

    public final boolean getBatteryOff() {
        return batteryOff;
    }

    public final void setBatteryOff(boolean batteryOff) {
        this.batteryOff = batteryOff;
    }

    @Override
    public byte[] toPayload() {

        // The encoded payload is always a single byte, so any trailing bytes of a decoded payload
        // are not reproduced.
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        booleanToPayload(buffer, 0, batteryOff);

        return buffer.array();
    }
}
