/*
 * Decodes a count byte followed by that many 16-bit entries, each split into a 12-bit time and a
 * 4-bit quality, returning 1 + 2 × count bytes.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class IPI extends GenericUnit
{
    private static final int LENGTH = 2;
    public int nbrUnits;
    public final List<IPIUnit> units = new ArrayList<>();

    public IPI()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        if (!buffer.hasRemaining())
        {
            return 0;
        }
        this.nbrUnits = buffer.get() & 0xFF;
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < this.nbrUnits * LENGTH)
        {
            // The count byte is already consumed when this returns 0.
            return 0;
        }

        // get the values
        for (int i = 0; i < this.nbrUnits; ++i)
        {
            IPIUnit u = new IPIUnit();
            short val = buffer.getShort();
            // For example, 0x3123 gives time 0x123 = 291 and quality 3; for 0xF123 the
            // sign-extended shift still yields quality 15 after masking.
            u.time = val & 0xFFF;
            u.quality = (val >> 12) & 0xF;
            units.add(u);
        }

        return this.nbrUnits * LENGTH + 1;
    }

    public class IPIUnit
    {
        public int time, quality;

        public IPIUnit()
        {
        }
    }
}
