/*
 * Decodes a variable-length body: one unsigned length byte, then that many bytes copied into a new
 * buffer, returning 1 + length.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class Generic extends GenericUnit
{
    public int length;
    public ByteBuffer data;

    public Generic()
    {
        super();
    }

    @Override
    public int decodeValue(@NonNull ByteBuffer buffer)
    {
        // if remaining bytes<x supposed needed -> return 0
        if (buffer.remaining() < 2)
        {
            return 0;
        }

        // authorize dynamic length
        length = buffer.get() & 0xFF;
        // If the declared length exceeds what remains, 0 is returned, although the length byte has
        // already been read; with length 5 and 5 bytes left, the method returns 6.
        if (buffer.remaining() < length)
        {
            return 0;
        }
        data = ByteBuffer.allocate(length);

        buffer.get(data.array(), 0, length);

        return 1 + length;
    }
}
