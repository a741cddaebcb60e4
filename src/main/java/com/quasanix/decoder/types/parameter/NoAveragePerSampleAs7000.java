/*
 * Carries one byte, named sampleAccuracy, that fromPayload reads from offset 0 and toPayload
 * writes back as a single-byte little-endian array.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NoAveragePerSampleAs7000 extends Parameter {
    public static final int ID = 22;

    private byte sampleAccuracy;

    public static NoAveragePerSampleAs7000 fromPayload(byte[] payload) {
        NoAveragePerSampleAs7000 noAveragePerSampleAs7000 = new NoAveragePerSampleAs7000();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Only the first byte of the payload is consulted, so any extra bytes do not change the
        // decoded value.
        noAveragePerSampleAs7000.sampleAccuracy = byteFromPayload(payloadBB, 0);
        return noAveragePerSampleAs7000;
    }

    public final byte getSampleAccuracy() { return sampleAccuracy; }

    public final void setSampleAccuracy(byte sampleAccuracy) { this.sampleAccuracy = sampleAccuracy; }

    @Override
    public byte[] toPayload() {
        ByteBuffer payloadBB = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        byteToPayload(payloadBB, 0, sampleAccuracy);
        return payloadBB.array();
    }
}
