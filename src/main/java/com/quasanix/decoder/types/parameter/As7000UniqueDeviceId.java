/*
 * Converts a string, kept in the field named prefix, between a parameter payload and a String.
 * Decoding reads the whole payload as text from offset 0.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class As7000UniqueDeviceId extends Parameter {

    public static final int ID = 58;

    private String prefix;

    public static As7000UniqueDeviceId fromPayload(byte[] payload) {

        As7000UniqueDeviceId parameter = new As7000UniqueDeviceId();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.prefix = stringFromPayload(buffer, 0, payload.length);

        return parameter;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public byte[] toPayload() {

        // Encoding uses a fixed 8-byte buffer, so the returned array is 8 bytes whatever the
        // string length.
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        stringToPayload(buffer, 0, prefix);

        return buffer.array();
    }
}
