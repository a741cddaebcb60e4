/*
 * Decodes a ten-byte combined body with one unsigned byte per field, in this order: heart rate and
 * its quality, SpO2 and its quality, blood perfusion, activity class, activity, activity class
 * quality, steps, and pulse wave.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class Algo1 extends GenericUnit
{
    private static final int LENGTH = 10;
    public int hr, hrQuality;
    public int spO2, spO2Quality;
    public int bloodPerfusion;
    public int classActivity, activity, classActivityQuality;
    public int steps;
    public int bloodPulseWave;

    public Algo1()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < LENGTH)
        {
            // A short body returns 0 and leaves both the buffer and all fields untouched.
            return 0;
        }

        // get the values
        hr = buffer.get() & 0xFF;
        hrQuality = buffer.get() & 0xFF;
        spO2 = buffer.get() & 0xFF;
        spO2Quality = buffer.get() & 0xFF;
        bloodPerfusion = buffer.get() & 0xFF;
        classActivity = buffer.get() & 0xFF;
        activity = buffer.get() & 0xFF;
        classActivityQuality = buffer.get() & 0xFF;
        steps = buffer.get() & 0xFF;
        bloodPulseWave = buffer.get() & 0xFF;

        // The masks keep every field in 0 to 255, so a byte 0xC8 reads as 200 rather than -56.
        return LENGTH;
    }
}
