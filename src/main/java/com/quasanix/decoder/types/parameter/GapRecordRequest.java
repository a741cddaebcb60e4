/*
 * Encodes and decodes a fixed 9-byte little-endian record made of a one-byte stream type followed
 * by two counters, end counter then length. fromPayload and toPayload use the same offsets, so any
 * change to the byte layout must be made in both together.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GapRecordRequest extends Parameter {
    public static final int ID = 17;

    /**
     * Each counter is held in a long but occupies four bytes on the wire, as offsets 1 and 5 in a
     * 9-byte buffer show.
     */
    private long endCounter;
    private long length;
    private byte streamType;

    public static GapRecordRequest fromPayload(byte[] payload) {
        GapRecordRequest gapRecordRequest = new GapRecordRequest();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        gapRecordRequest.streamType = byteFromPayload(payloadBB, 0);
        gapRecordRequest.endCounter = longFromPayload(payloadBB, 1);
        gapRecordRequest.length = longFromPayload(payloadBB, 5);
        return gapRecordRequest;
    }

    public final long getEndCounter() { return endCounter; }

    public final long getLength() { return length; }

    public final byte getStreamType() { return streamType; }

    public final void setEndCounter(long endCounter) { this.endCounter = endCounter; }

    public final void setLength(long length) { this.length = length; }

    public final void setStreamType(byte streamType) { this.streamType = streamType; }

    @Override
    public byte[] toPayload() {
        ByteBuffer payloadBB = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        byteToPayload(payloadBB, 0, streamType);
        longToPayload(payloadBB, 1, endCounter);
        longToPayload(payloadBB, 5, length);
        return payloadBB.array();
    }
}
