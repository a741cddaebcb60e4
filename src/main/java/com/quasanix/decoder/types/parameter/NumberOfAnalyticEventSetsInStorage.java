/*
 * Carries a single unsigned 32-bit event count for parameter ID 25, decoded from the first four
 * payload bytes and encoded back into a new 4-byte array with the low byte first.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberOfAnalyticEventSetsInStorage extends Parameter {
    public static final int ID=25;

    private long numberOfEvents;// Number of unread analytic data events in storage as unsigned integer

    public static NumberOfAnalyticEventSetsInStorage fromPayload(byte[] b)
    {
        NumberOfAnalyticEventSetsInStorage numberOfAnalyticEventSetsInStorage=new NumberOfAnalyticEventSetsInStorage();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // The result is always between 0 and 4294967295 because the upper four bytes of the
        // helper's 8-byte buffer stay zero, so bytes FF FF FF FF give 4294967295, not -1.
        numberOfAnalyticEventSetsInStorage.numberOfEvents=Parameter.longFromPayload(byteBuffer, 0);

        return numberOfAnalyticEventSetsInStorage;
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
