/*
 * Converts a two-byte parameter payload into two fields and back: a melody byte at offset 0 and a
 * vibra byte at offset 1, at the same offsets in both directions.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BeepVibrate extends Parameter {

    public static final int ID = 66;

    private byte melody;
    private byte vibra;

    public static BeepVibrate fromPayload(byte[] payload) {

        BeepVibrate parameter = new BeepVibrate();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.melody = byteFromPayload(buffer, 0);
        // Only the first two bytes are read, so a longer payload decodes the same, and encoding
        // always returns exactly two bytes.
        parameter.vibra = byteFromPayload(buffer, 1);

        return parameter;
    }

    public final byte getMelody() {
        return melody;
    }

    public final byte getVibra() {
        return vibra;
    }

    public final void setMelody(byte melody) {
        this.melody = melody;
    }

    public final void setVibra(byte vibra) {
        this.vibra = vibra;
    }

    @Override
    public byte[] toPayload() {

        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        byteToPayload(buffer, 0, melody);
        byteToPayload(buffer, 1, vibra);

        return buffer.array();
    }
}
