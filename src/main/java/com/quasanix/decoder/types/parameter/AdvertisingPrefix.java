/*
 * Converts a single signed prefix byte between a parameter payload and a field. Decoding looks
 * only at the first byte, and encoding returns a one-byte array.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AdvertisingPrefix extends Parameter {

    public static final int ID = 57;

    private byte prefix;

    public static AdvertisingPrefix fromPayload(byte[] payload) {

        AdvertisingPrefix parameter = new AdvertisingPrefix();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes past offset 0 are ignored, so a longer payload decodes the same as its first byte
        // alone.
        parameter.prefix = byteFromPayload(buffer, 0);

        return parameter;
    }

    public final byte getPrefix() {
        return prefix;
    }

    public final void setPrefix(byte prefix) {
        this.prefix = prefix;
    }

    @Override
    public byte[] toPayload() {

        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        byteToPayload(buffer, 0, prefix);

        return buffer.array();
    }
}
