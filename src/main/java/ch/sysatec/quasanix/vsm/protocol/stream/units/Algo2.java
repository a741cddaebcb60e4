/*
 * Decodes a six-byte body of three value-and-quality pairs (hrv, respiration rate and energy),
 * each an unsigned byte from 0 to 255.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class Algo2 extends GenericUnit
{
    private static final int LENGTH = 6;
    public int hrv, hrvQuality;
    public int respirationRate, respirationRateQuality;
    public int energy, energyQuality;

    public Algo2()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < LENGTH)
        {
            // Returns 0 and reads nothing unless all six bytes are present.
            return 0;
        }

        // get the values
        hrv = buffer.get() & 0xFF;
        hrvQuality = buffer.get() & 0xFF;
        respirationRate = buffer.get() & 0xFF;
        respirationRateQuality = buffer.get() & 0xFF;
        energy = buffer.get() & 0xFF;
        energyQuality = buffer.get() & 0xFF;

        return LENGTH;
    }
}
