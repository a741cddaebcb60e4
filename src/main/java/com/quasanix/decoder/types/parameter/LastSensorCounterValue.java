/*
 * Converts one counter between a long field and a four-byte little-endian payload at offset 0; the
 * getter and setter expose that field under the name lasetCounter.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LastSensorCounterValue extends Parameter {
    public static final int ID = 36;

    private long lasetCounter;

    public static LastSensorCounterValue fromPayload(byte[] payload) {
        LastSensorCounterValue lastSensorCounter = new LastSensorCounterValue();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        lastSensorCounter.lasetCounter = longFromPayload(payloadBB, 0);
        return lastSensorCounter;
    }

    public final long getLasetCounter() { return lasetCounter; }

    public final void setLasetCounter(long lasetCounter) { this.lasetCounter = lasetCounter; }

    @Override
    public byte[] toPayload() {
        // The encoded size is fixed at four bytes, matching the single read at offset 0 in the
        // factory.
        ByteBuffer payloadBB = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        longToPayload(payloadBB, 0, lasetCounter);
        return payloadBB.array();
    }
}
