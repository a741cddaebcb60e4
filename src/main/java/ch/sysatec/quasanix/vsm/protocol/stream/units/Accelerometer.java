/*
 * Decodes a six-byte accelerometer body of three signed 16-bit values, x, y and z, read in the
 * buffer's byte order.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class Accelerometer extends GenericUnit
{
    private static final int LENGTH = 6;
    public int x, y, z;

    public Accelerometer()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < LENGTH)
        {
            // Nothing is consumed when fewer than six bytes remain.
            return 0;
        }

        // get the values
        x = buffer.getShort();
        y = buffer.getShort();
        z = buffer.getShort();

        return LENGTH;
    }
}
