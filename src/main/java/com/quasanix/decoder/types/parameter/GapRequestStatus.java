/*
 * Carries a single status byte: fromPayload reads byte 0 of the payload and toPayload writes it
 * back as a one-byte array.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GapRequestStatus extends Parameter {
    public static final int ID = 33;

    private byte status;

    public static GapRequestStatus fromPayload(byte[] payload) {
        GapRequestStatus gapRequestStatus = new GapRequestStatus();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes after the first are not read, so a longer payload decodes the same as its first
        // byte alone.
        gapRequestStatus.status = byteFromPayload(payloadBB, 0);
        return gapRequestStatus;
    }

    public final byte getStatus() { return status; }

    public final void setStatus(byte status) { this.status = status; }

    @Override
    public byte[] toPayload() {
        ByteBuffer payloadBB = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        byteToPayload(payloadBB, 0, status);
        return payloadBB.array();
    }
}
