/*
 * Holds an unsigned 32-bit count for ID 59; fromPayload decodes it from the first four bytes of a
 * payload, and toPayload writes it back into a new 4-byte array, low byte first.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberOfFeatureDataSetsInStorage extends Parameter {
    public static final int ID=59;

    /**
     * A long is used so that counts above 2147483647 stay positive.
     */
    private long numberOfEvents;// Number of unread feature event in storage as unsigned integer

    public static NumberOfFeatureDataSetsInStorage fromPayload(byte[] b)
    {
        NumberOfFeatureDataSetsInStorage numberOfFeatureDataSetsInStorage=new NumberOfFeatureDataSetsInStorage();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // Example: bytes 10 27 00 00 (hex) decode to 0x2710, which is 10000.
        numberOfFeatureDataSetsInStorage.numberOfEvents=Parameter.longFromPayload(byteBuffer, 0);

        return numberOfFeatureDataSetsInStorage;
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
