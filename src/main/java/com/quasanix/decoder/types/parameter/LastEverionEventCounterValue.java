/*
 * Pairs a static decoder and an instance encoder around one long counter, laid out as four
 * little-endian bytes at offset 0 of the payload.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LastEverionEventCounterValue extends Parameter {
    public static final int ID = 15;

    private long lastCounter;

    public static LastEverionEventCounterValue fromPayload(byte[] payload) {
        LastEverionEventCounterValue lastEverionEventCounter = new LastEverionEventCounterValue();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // The counter is read from the very start of the payload, with nothing preceding it.
        lastEverionEventCounter.lastCounter = longFromPayload(payloadBB, 0);
        return lastEverionEventCounter;
    }

    public final long getLastCounter() { return lastCounter; }

    public final void setLastCounter(long lastCounter) { this.lastCounter = lastCounter; }

    @Override
    public byte[] toPayload() {
        ByteBuffer payloadBB = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        longToPayload(payloadBB, 0, lastCounter);
        return payloadBB.array();
    }
}
