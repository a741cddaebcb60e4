/*
 * Holds one unsigned 32-bit count, tagged with the constant ID, and converts it to and from a
 * 4-byte payload through the shared little-endian helpers in Parameter. A value read by
 * fromPayload re-encodes through toPayload to the same four bytes.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberOfAggregateDataSetsInStorage extends Parameter {
    public static final int ID=60;

    private long numberOfEvents;// Number of unread aggregated activity events in storage as unsigned integer

    public static NumberOfAggregateDataSetsInStorage fromPayload(byte[] b)
    {
        NumberOfAggregateDataSetsInStorage numberOfAggregateDataSetsInStorage=new NumberOfAggregateDataSetsInStorage();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // Needs at least four bytes in b, or the absolute get throws IndexOutOfBoundsException;
        // bytes after index 3 are ignored.
        numberOfAggregateDataSetsInStorage.numberOfEvents=Parameter.longFromPayload(byteBuffer, 0);

        return numberOfAggregateDataSetsInStorage;
    }

    public final long getNumberOfEvents() {
        return numberOfEvents;
    }

    public final void setNumberOfEvents(long numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }

    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.longToPayload(byteBuffer, 0, numberOfEvents);
        return byteBuffer.array();
    }
}
