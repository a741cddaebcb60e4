/*
 * Decodes a sixteen-byte error record of four 32-bit fields: error code, value, isr and thread id.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class ErrorLog extends GenericUnit
{
    private static final int LENGTH = 4 * 4;
    /**
     * Held as long but filled from signed getInt, so each field spans -2^31 to 2^31-1; bytes FF FF
     * FF FF read as -1.
     */
    public long errorCode, value, isr, threadId;

    public ErrorLog()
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
        errorCode = buffer.getInt();
        value = buffer.getInt();
        isr = buffer.getInt();
        threadId = buffer.getInt();

        return LENGTH;
    }
}
