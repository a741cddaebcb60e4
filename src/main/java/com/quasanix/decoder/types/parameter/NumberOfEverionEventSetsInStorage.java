/*
 * Represents one unsigned 32-bit count for parameter ID 27; fromPayload builds an instance from
 * bytes 0 to 3 of a raw payload, and toPayload produces the matching four bytes.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberOfEverionEventSetsInStorage extends Parameter {
    public static final int ID=27;

    private long numberOfEvents;// Number of unread everion events in storage as unsigned integer

    public static NumberOfEverionEventSetsInStorage fromPayload(byte[] b)
    {
        NumberOfEverionEventSetsInStorage numberOfEverionEventSetsInStorage=new NumberOfEverionEventSetsInStorage();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        numberOfEverionEventSetsInStorage.numberOfEvents=Parameter.longFromPayload(byteBuffer, 0);

        return numberOfEverionEventSetsInStorage;
    }

    public final long getNumberOfEvents() {
        return numberOfEvents;
    }

    public final void setNumberOfEvents(long numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }

    @Override public byte[] toPayload()
    {
        // Values outside 0 to 4294967295 lose their upper bits; a negative number such as -1
        // becomes FF FF FF FF, which decodes back as 4294967295.
        ByteBuffer byteBuffer=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.longToPayload(byteBuffer, 0, numberOfEvents);
        return byteBuffer.array();
    }
}
