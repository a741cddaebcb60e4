/*
 * Decodes a one-byte steps body as an unsigned value from 0 to 255.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class Steps extends GenericUnit
{
    private static final int LENGTH = 1;
    public int value;

    public Steps()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < LENGTH)
        {
            // An empty buffer yields 0 and leaves the position unchanged.
            return 0;
        }

        // get the values
        value = buffer.get() & 0xFF;

        return LENGTH;
    }
}
