/*
 * Encodes a 5-byte payload: an unsigned 32-bit counter in bytes 0 to 3, little-endian, followed by
 * a one-byte stream type in byte 4.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetLastCounterValue extends Parameter {
    public static final int ID=47;

    private long counter;// Updated counter value
    private byte streamType;// Stream type 1: aggregated data -> step count, 2: IPI data stream -> heart rate

    public static SetLastCounterValue fromPayload(byte[] b)
    {
        SetLastCounterValue setLastCounterValue=new SetLastCounterValue();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // Fields are read by absolute offset, so the order of these reads does not matter; the
        // payload must hold at least five bytes.
        setLastCounterValue.streamType=Parameter.byteFromPayload(byteBuffer, 4);
        setLastCounterValue.counter=Parameter.longFromPayload(byteBuffer, 0);

        return setLastCounterValue;
    }

    public final long getCounter() {
        return counter;
    }

    public final byte getStreamType() {
        return streamType;
    }

    public final void setCounter(long counter) {
        this.counter = counter;
    }

    public final void setStreamType(byte streamType) {
        this.streamType = streamType;
    }

    @Override public byte[] toPayload()
    {
        // Example: counter 300 and stream type 2 give 2C 01 00 00 02 (hex).
        ByteBuffer byteBuffer=ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.byteToPayload(byteBuffer, 4, streamType);
        // Counter values above 4294967295 lose their high bits.
        Parameter.longToPayload(byteBuffer, 0, counter);
        return byteBuffer.array();
    }
}
