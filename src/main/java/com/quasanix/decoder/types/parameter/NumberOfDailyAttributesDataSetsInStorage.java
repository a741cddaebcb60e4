/*
 * Wraps one unsigned 32-bit count for ID 61 and maps it to a 4-byte little-endian payload in both
 * directions using the offset-based helpers in Parameter.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberOfDailyAttributesDataSetsInStorage extends Parameter {
    public static final int ID=61;

    private long numberOfEvents;// Number of unread daily attribute events in storage as unsigned integer

    public static NumberOfDailyAttributesDataSetsInStorage fromPayload(byte[] b)
    {
        NumberOfDailyAttributesDataSetsInStorage numberOfDailyAttributesDataSetsInStorage=new NumberOfDailyAttributesDataSetsInStorage();
        // The byte order set here does not change decoding, because the helpers fetch single bytes
        // by absolute index and assemble the value themselves.
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        numberOfDailyAttributesDataSetsInStorage.numberOfEvents=Parameter.longFromPayload(byteBuffer, 0);

        return numberOfDailyAttributesDataSetsInStorage;
    }

    public final long getNumberOfEvents() {
        return numberOfEvents;
    }

    public final void setNumberOfEvents(long numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }

    /**
     * This override is required, because the inherited toPayload throws
     * UnsupportedOperationException.
     */
    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.longToPayload(byteBuffer, 0, numberOfEvents);
        return byteBuffer.array();
    }
}
