/*
 * Decodes a count byte followed by that many 14-byte samples, each made of seven 16-bit words,
 * into RawAlgoUnit entries; it returns 1 + 14 × count, so two samples consume 29 bytes.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RawAlgo extends GenericUnit
{
    public class RawAlgoUnit
    {
        public int dark, green, ir, red;
        public int x, y, z;

        public RawAlgoUnit()
        {
        }
    }

    private static final int LENGTH = 7 * 2;
    public int nbrUnits;
    /**
     * Appended to on each decode, so a reused instance keeps earlier entries; StreamValue creates
     * a new instance each time.
     */
    public final List<RawAlgoUnit> units = new ArrayList<>();

    public RawAlgo()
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
            RawAlgoUnit u = new RawAlgoUnit();
            u.dark = buffer.getShort() & 0xFFFF;
            u.green = buffer.getShort() & 0xFFFF;
            // The wire order is dark, green, red, ir, which differs from the field declaration
            // order.
            u.red = buffer.getShort() & 0xFFFF;
            u.ir = buffer.getShort() & 0xFFFF;
            // The three axes are signed, while the four light values above are masked to 0 to
            // 65535.
            u.x = buffer.getShort();
            u.y = buffer.getShort();
            u.z = buffer.getShort();
            units.add(u);
        }

        return this.nbrUnits * LENGTH + 1;
    }
}
