/*
 * Holds one unsigned 32-bit count for ID 23, decoded from and encoded to a 4-byte little-endian
 * payload by the shared helpers in Parameter.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberOfSignalDataSetsInStorage extends Parameter {
    public static final int ID=23;

    /**
     * A long holds the full unsigned range; only its low 32 bits reach the payload.
     */
    private long numberOfEvents;// Number of unread signal events in storage as unsigned integer

    public static NumberOfSignalDataSetsInStorage fromPayload(byte[] b)
    {
        NumberOfSignalDataSetsInStorage numberOfSignalDataSetsInStorage=new NumberOfSignalDataSetsInStorage();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        numberOfSignalDataSetsInStorage.numberOfEvents=Parameter.longFromPayload(byteBuffer, 0);

        return numberOfSignalDataSetsInStorage;
    }

    public final long getNumberOfEvents() {
        return numberOfEvents;
    }

    public final void setNumberOfEvents(long numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }

    @Override public byte[] toPayload()
    {
        // This overrides the base method, which throws; 4294967295 encodes as FF FF FF FF.
        ByteBuffer byteBuffer=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.longToPayload(byteBuffer, 0, numberOfEvents);
        return byteBuffer.array();
    }
}
