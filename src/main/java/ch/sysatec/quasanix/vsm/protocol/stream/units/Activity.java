/*
 * Decodes a three-byte activity body into three unsigned byte values, each from 0 to 255.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class Activity extends GenericUnit
{
    private static final int LENGTH = 3;
    public int classActivity, activity, classActivityQuality;

    public Activity()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < LENGTH)
        {
            // Returns 0 without consuming anything when fewer than three bytes remain; StreamValue
            // stores that as unitLength.
            return 0;
        }

        // get the values
        classActivity = buffer.get() & 0xFF;
        activity = buffer.get() & 0xFF;
        classActivityQuality = buffer.get() & 0xFF;

        return LENGTH;
    }
}
