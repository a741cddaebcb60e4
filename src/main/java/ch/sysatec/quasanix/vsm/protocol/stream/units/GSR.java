/*
 * Decodes a two-byte GSR body: amplitude, then phase.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class GSR extends GenericUnit
{
    private static final int LENGTH = 2;
    public int amplitude, phase;

    public GSR()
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
        amplitude = buffer.get() & 0xFF;
        // Phase is not masked, so it is signed, -128 to 127, while amplitude is masked to 0 to
        // 255.
        phase = buffer.get();

        return LENGTH;
    }
}
