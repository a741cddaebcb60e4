/*
 * Decodes a four-byte body of green, red, ir and offset, one unsigned byte each, from 0 to 255.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class LedCurrent extends GenericUnit
{
    private static final int LENGTH = 4;
    public int green, red, ir, offset;

    public LedCurrent()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < LENGTH)
        {
            // Fewer than four bytes returns 0 and reads nothing.
            return 0;
        }

        // get the values
        green = buffer.get() & 0xFF;
        red = buffer.get() & 0xFF;
        ir = buffer.get() & 0xFF;
        offset = buffer.get() & 0xFF;

        return LENGTH;
    }
}
