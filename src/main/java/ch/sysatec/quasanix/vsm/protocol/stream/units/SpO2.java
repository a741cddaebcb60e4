/*
 * Decodes a two-byte SpO2 body into a value and a quality, each an unsigned byte from 0 to 255.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class SpO2 extends GenericUnit
{
    private static final int LENGTH = 2;
    public int value;
    public int quality;

    public SpO2()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < LENGTH)
        {
            // Returns 0 and consumes nothing when fewer than two bytes remain.
            return 0;
        }

        // get the values
        value = buffer.get() & 0xFF;
        quality = buffer.get() & 0xFF;

        return LENGTH;
    }
}
