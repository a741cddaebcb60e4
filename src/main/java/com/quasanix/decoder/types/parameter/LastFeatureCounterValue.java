/*
 * Represents one counter parameter: fromPayload reads four little-endian bytes at offset 0 into a
 * long, and toPayload writes that long back into a new 4-byte array.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LastFeatureCounterValue extends Parameter {
    public static final int ID = 62;

    private long lastCounter;

    public static LastFeatureCounterValue fromPayload(byte[] payload) {
        LastFeatureCounterValue lastFeatureCounter = new LastFeatureCounterValue();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        lastFeatureCounter.lastCounter = longFromPayload(payloadBB, 0);
        return lastFeatureCounter;
    }

    public final long getLastCounter() { return lastCounter; }

    public final void setLastCounter(long lastCounter) { this.lastCounter = lastCounter; }

    @Override
    public byte[] toPayload() {
        // Each call allocates a fresh buffer, so the returned array is not shared between calls.
        ByteBuffer payloadBB = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        longToPayload(payloadBB, 0, lastCounter);
        return payloadBB.array();
    }
}
