/*
 * Keeps one unsigned 32-bit count for ID 40 and moves it between that field and a 4-byte
 * little-endian payload, through fromPayload for decoding and toPayload for encoding.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberOfIpiDataSetsInStorage extends Parameter {
    public static final int ID=40;

    private long numberOfEvents;// Number of unread IPI events in storage as unsigned integer

    public static NumberOfIpiDataSetsInStorage fromPayload(byte[] b)
    {
        NumberOfIpiDataSetsInStorage numberOfIpiDataSetsInStorage=new NumberOfIpiDataSetsInStorage();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // Only indexes 0 to 3 are read, so any trailing bytes in b have no effect on the count.
        numberOfIpiDataSetsInStorage.numberOfEvents=Parameter.longFromPayload(byteBuffer, 0);

        return numberOfIpiDataSetsInStorage;
    }

    public final long getNumberOfEvents() {
        return numberOfEvents;
    }

    public final void setNumberOfEvents(long numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }

    @Override public byte[] toPayload()
    {
        // Each call allocates a new zeroed 4-byte array, so the array a caller gets back is not
        // shared with later calls.
        ByteBuffer byteBuffer=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.longToPayload(byteBuffer, 0, numberOfEvents);
        return byteBuffer.array();
    }
}
