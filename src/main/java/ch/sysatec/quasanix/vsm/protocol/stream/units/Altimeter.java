/*
 * Decodes a six-byte body of three 16-bit fields: two temperatures read as signed, then the
 * pressure read as unsigned.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class Altimeter extends GenericUnit
{
    private static final int LENGTH = 6;
    public int localTemp, barometerTemp;
    public int mbar;

    public Altimeter()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < LENGTH)
        {
            return 0;
        }

        // get the values
        localTemp = buffer.getShort();
        barometerTemp = buffer.getShort();
        // Masking keeps the pressure non-negative: bytes 0xFF 0xFF give 65535, not -1.
        mbar = buffer.getShort() & 0xFFFF;

        return LENGTH;
    }
}
