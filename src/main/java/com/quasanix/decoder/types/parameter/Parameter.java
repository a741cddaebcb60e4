/*
 * Static helpers read and write booleans, bytes, single bits, unsigned 16- and 32-bit integers and
 * byte-per-char strings at absolute ByteBuffer offsets. Multi-byte values are little-endian
 * whatever the buffer's own order is, since the bytes are copied one at a time by index. The base
 * toPayload throws, so each encodable subclass overrides it.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Parameter {
    public static boolean booleanFromPayload(ByteBuffer bb, int offset)
    {
        // Bytes are signed, so only 1 to 127 read as true.
        return (bb.get(offset)>0);
    }

    public static void booleanToPayload(ByteBuffer bb, int offset, boolean value)
    {
        bb.put(offset, (value?(byte)1:(byte)0));
    }

    public static byte byteFromPayload(ByteBuffer bb, int offset)
    {
        return bb.get(offset);
    }

    public static void byteToPayload(ByteBuffer bb, int offset, byte value)
    {
        bb.put(offset, value);
    }

    public static byte changeByte(byte b, int position, boolean value)
    {
        // Example: b 0x05 with position 1 and value true gives 0x07; with position 0 and value
        // false it gives 0x04.
        b=(value?((byte)(b|(1<<position))):((byte)(b&~(1<<position))));
        return b;
    }

    public static boolean fromBit(byte b, int position)
    {
        return 1==(1&(b>>position));
    }

    // Reads an unsigned 16 bit value
    public static int intFromPayload(ByteBuffer byteBuffer, int offset)
    {
        // Indexes 2 and 3 stay zero, so the little-endian read gives 0 to 65535; bytes 34 12 (hex)
        // give 4660.
        ByteBuffer intBuf=ByteBuffer.allocate(4);
        for(int i=offset;i
             <offset+2;
             i++) intBuf.put(byteBuffer.get(i));
        return intBuf.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    // Writes the lower 16 bits of the value
    public static void intToPayload(ByteBuffer byteBuffer, int offset, int value)
    {
        ByteBuffer intBuf=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        // Only the two low bytes are copied, so 70000 is written as 4464.
        intBuf.putInt(value);
        for(int i=0;i
             <2;
             i++) byteBuffer.put(offset+i, intBuf.get(i));
    }

    // Reads an unsigned 32 bit value
    public static long longFromPayload(ByteBuffer byteBuffer, int offset)
    {
        // This uses the same scheme with eight bytes: four are copied and four stay zero, giving 0
        // to 4294967295.
        ByteBuffer longBuf=ByteBuffer.allocate(8);
        for(int i=offset;i
             <offset+4;
             i++) longBuf.put(byteBuffer.get(i));
        return longBuf.order(ByteOrder.LITTLE_ENDIAN).getLong(0);
    }

    // Writes the lower 32 bits of the value
    public static void longToPayload(ByteBuffer byteBuffer, int offset, long value)
    {
        ByteBuffer longBuf=ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        longBuf.putLong(value);
        for(int i=0;i
             <4;
             i++) byteBuffer.put(offset+i, longBuf.get(i));
    }

    public static String stringFromPayload(ByteBuffer byteBuffer, int offset, int length)
    {
        StringBuilder sb=new StringBuilder();
        // Reads from index offset up to index length, exclusive, widening each byte to a char.
        for(int i=offset;i
             <length;
             i++) sb.append((char)(byteBuffer.get(i)));
        return sb.toString();
    }

    public static void stringToPayload(ByteBuffer byteBuffer, int offset, String value)
    {
        // Each char keeps only its low 8 bits, and the target buffer needs room for value.length()
        // bytes from offset.
        for(int i=0;i
             <value.length();
             i++) byteBuffer.put(offset+i, (byte)(value.charAt(i)));
    }

    public byte[] toPayload() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }
}
