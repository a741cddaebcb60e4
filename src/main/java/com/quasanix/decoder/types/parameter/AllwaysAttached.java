/*
 * Converts one boolean attached flag between a parameter payload and a field, using only the byte
 * at offset 0 in both directions.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AllwaysAttached extends Parameter {

    public static final int ID = 128;

    private boolean attached;

    public static AllwaysAttached fromPayload(byte[] payload) {

        AllwaysAttached parameter = new AllwaysAttached();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.attached = booleanFromPayload(buffer, 0);

        return parameter;
    }

    public final boolean getAttached() {
        return attached;
    }

    public final void setAttached(boolean attached) {
        this.attached = attached;
    }

    @Override
    public byte[] toPayload() {

        // Encoding always yields exactly one byte, however long the payload it was decoded from.
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        booleanToPayload(buffer, 0, attached);

        return buffer.array();
    }
}
