/*
 * Decodes a four-byte battery body of capacity, charge rate, voltage and state, one byte each.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class BatteryState extends GenericUnit
{
    private static final int LENGTH = 4;
    public int capacity, chargeRate;
    public int voltage, state;

    public BatteryState()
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
        capacity = buffer.get() & 0xFF;
        // Unlike the other three fields, the charge rate is not masked, so it is signed: 0xFF
        // reads as -1, and the range is -128 to 127.
        chargeRate = buffer.get();
        voltage = buffer.get() & 0xFF;
        state = buffer.get() & 0xFF;

        return LENGTH;
    }
}
