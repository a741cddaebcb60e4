/*
 * Encodes one on/off flag for parameter ID 68 as a single payload byte, 1 for true and 0 for
 * false, and decodes it back from byte 0.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RawCompressed extends Parameter {
    public static final int ID=68;

    private boolean compressed;// Enables compresses the IDs, 16 bit instead 2 x 8 bit

    public static RawCompressed fromPayload(byte[] b)
    {
        RawCompressed rawCompressed=new RawCompressed();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // Any byte from 1 to 127 decodes as true, so a later toPayload normalises it to 1.
        rawCompressed.compressed=Parameter.booleanFromPayload(byteBuffer, 0);

        return rawCompressed;
    }

    public final boolean getCompressed() {
        return compressed;
    }

    public final void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.booleanToPayload(byteBuffer, 0, compressed);
        return byteBuffer.array();
    }
}
