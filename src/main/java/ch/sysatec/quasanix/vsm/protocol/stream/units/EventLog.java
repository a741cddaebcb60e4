/*
 * Decodes an eight-byte event record of two 32-bit fields, the event code and then the value.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class EventLog extends GenericUnit
{
    private static final int LENGTH = 2 * 4;
    /**
     * Filled from signed getInt, so a word of all ones reads as -1 even though the fields are
     * long.
     */
    public long eventCode, value;

    public EventLog()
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
        eventCode = buffer.getInt();
        value = buffer.getInt();

        return LENGTH;
    }
}
