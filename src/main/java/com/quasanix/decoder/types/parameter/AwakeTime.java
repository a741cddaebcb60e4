/*
 * Carries one numeric awake-time value. It is decoded from offset 0 of a little-endian payload and
 * encoded back at the same offset.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AwakeTime extends Parameter {

    public static final int ID = 76;

    private long awakeTime;

    public static AwakeTime fromPayload(byte[] payload) {

        AwakeTime parameter = new AwakeTime();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.awakeTime = longFromPayload(buffer, 0);

        return parameter;
    }

    public final long getAwakeTime() {
        return awakeTime;
    }

    public final void setAwakeTime(long awakeTime) {
        this.awakeTime = awakeTime;
    }

    @Override
    public byte[] toPayload() {

        // The encoded payload is a fixed 2 bytes, so only offsets 0 and 1 are available for the
        // value.
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        longToPayload(buffer, 0, awakeTime);

        return buffer.array();
    }
}
