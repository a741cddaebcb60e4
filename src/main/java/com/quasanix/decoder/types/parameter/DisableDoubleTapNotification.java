/*
 * Converts one boolean that turns double-tap notifications off between a parameter payload and a
 * field. Both directions use only the byte at offset 0.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DisableDoubleTapNotification extends Parameter {

    public static final int ID = 51;

    private boolean doubleTapOff;

    public static DisableDoubleTapNotification fromPayload(byte[] payload) {

        DisableDoubleTapNotification parameter = new DisableDoubleTapNotification();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.doubleTapOff = booleanFromPayload(buffer, 0);

        return parameter;
    }

    public final boolean getDoubleTapOff() {
        return doubleTapOff;
    }

    public final void setDoubleTapOff(boolean doubleTapOff) {
        this.doubleTapOff = doubleTapOff;
    }

    @Override
    public byte[] toPayload() {

        // Encoding always returns a one-byte array, whatever the length of any payload this object
        // was decoded from.
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        booleanToPayload(buffer, 0, doubleTapOff);

        return buffer.array();
    }
}
