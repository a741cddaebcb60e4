/*
 * Maps one on/off flag to and from a one-byte payload, reading and writing it at offset 0 through
 * the base class's boolean helpers.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GsrOn extends Parameter {
    public static final int ID = 29;

    private boolean gsrOn;

    public static GsrOn fromPayload(byte[] payload) {
        GsrOn gsrOn = new GsrOn();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        gsrOn.gsrOn = booleanFromPayload(payloadBB, 0);
        return gsrOn;
    }

    public final boolean getGsrOn() { return gsrOn; }

    public final void setGsrOn(boolean gsrOn) { this.gsrOn = gsrOn; }

    @Override
    public byte[] toPayload() {
        // The encoded form is always exactly one byte, matching what fromPayload reads.
        ByteBuffer payloadBB = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        booleanToPayload(payloadBB, 0, gsrOn);
        return payloadBB.array();
    }
}
