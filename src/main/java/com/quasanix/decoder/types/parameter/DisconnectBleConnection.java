/*
 * Converts a single boolean disconnect flag between a parameter payload and a field, using only
 * the byte at offset 0 when decoding and encoding.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DisconnectBleConnection extends Parameter {

    public static final int ID = 45;

    private boolean disconnect;

    public static DisconnectBleConnection fromPayload(byte[] payload) {

        DisconnectBleConnection parameter = new DisconnectBleConnection();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.disconnect = booleanFromPayload(buffer, 0);

        return parameter;
    }

    public final boolean getDisconnect() {
        return disconnect;
    }

    public final void setDisconnect(boolean disconnect) {
        this.disconnect = disconnect;
    }

    @Override
    public byte[] toPayload() {

        // The payload produced is always exactly one byte long, holding only the disconnect flag.
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        booleanToPayload(buffer, 0, disconnect);

        return buffer.array();
    }
}
