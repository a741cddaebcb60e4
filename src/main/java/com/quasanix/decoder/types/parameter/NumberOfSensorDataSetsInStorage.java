/*
 * Stores one unsigned 32-bit count for ID 37; the count travels as four little-endian bytes, read
 * by fromPayload from offset 0 and written by toPayload into a new array.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberOfSensorDataSetsInStorage extends Parameter {
    public static final int ID=37;

    private long numberOfEvents;// Number of unread sensor events in storage as unsigned integer

    public static NumberOfSensorDataSetsInStorage fromPayload(byte[] b)
    {
        NumberOfSensorDataSetsInStorage numberOfSensorDataSetsInStorage=new NumberOfSensorDataSetsInStorage();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // Reads absolute indexes 0 to 3, so a payload shorter than four bytes throws
        // IndexOutOfBoundsException.
        numberOfSensorDataSetsInStorage.numberOfEvents=Parameter.longFromPayload(byteBuffer, 0);

        return numberOfSensorDataSetsInStorage;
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

        // Example: 258 is written as 02 01 00 00 (hex).
        Parameter.longToPayload(byteBuffer, 0, numberOfEvents);
        return byteBuffer.array();
    }
}
