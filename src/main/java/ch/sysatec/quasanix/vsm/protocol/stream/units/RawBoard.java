/*
 * Decodes a ten-byte board body: GSR amplitude and phase bytes, three signed 16-bit temperatures,
 * then an unsigned 16-bit pressure.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class RawBoard extends GenericUnit
{
    private static final int LENGTH = 10;
    public int gsrAmplitude, gsrPhase;
    public int localTemp, objectTemp, barometerTemp;
    public int mbar;

    public RawBoard()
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
        gsrAmplitude = buffer.get() & 0xFF;
        // Phase is signed, -128 to 127, while amplitude is masked to 0 to 255; mbar below is
        // masked to 0 to 65535.
        gsrPhase = buffer.get();
        localTemp = buffer.getShort();
        objectTemp = buffer.getShort();
        barometerTemp = buffer.getShort();
        mbar = buffer.getShort() & 0xFFFF;

        return LENGTH;
    }
}
