/*
 * Converts one text name between a parameter payload and a String. Decoding reads the entire
 * payload as the string, and encoding writes it at offset 0 of a new buffer.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AdvertisingName extends Parameter {

    public static final int ID = 30;

    private String name;

    public static AdvertisingName fromPayload(byte[] payload) {

        AdvertisingName parameter = new AdvertisingName();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.name = stringFromPayload(buffer, 0, payload.length);

        return parameter;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public byte[] toPayload() {

        // The encoded payload is always 20 bytes long, whatever the length of the name, because
        // the backing array of this fixed-size buffer is what gets returned.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        stringToPayload(buffer, 0, name);

        return buffer.array();
    }
}
