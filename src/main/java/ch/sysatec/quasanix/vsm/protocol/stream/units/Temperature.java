/*
 * Decodes one two-byte signed temperature from a stream record buffer.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class Temperature extends GenericUnit
{
    /**
     * One signed 16-bit temperature, as in RawBoard and Altimeter.
     */
    private static final int LENGTH = 2;
    public int temperature;

    public Temperature()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        if (buffer.remaining() < LENGTH)
        {
            // With too few bytes, nothing is consumed, 0 is returned, and temperature keeps its
            // previous value.
            return 0;
        }
        temperature = buffer.getShort();
        return LENGTH;
    }
}
