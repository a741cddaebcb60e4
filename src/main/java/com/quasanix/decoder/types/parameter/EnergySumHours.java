/*
 * Decodes and encodes a 100-byte little-endian record: a timestamp at offset 0 followed by 24
 * hourly energy values, each in a 4-byte slot starting at offset 4. Both directions compute each
 * slot's offset as 4 + i * 4.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EnergySumHours extends Parameter {

    public static final int ID = 34;

    private long timestamp;
    private long[] energyByHour;

    public static EnergySumHours fromPayload(byte[] payload) {

        EnergySumHours parameter = new EnergySumHours();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.timestamp = longFromPayload(buffer, 0);

        // Decoding always creates exactly 24 entries. Hour 23, for example, is read from offset 4
        // + 23 * 4 = 96.
        parameter.energyByHour = new long[24];
        for (int i = 0; i < parameter.energyByHour.length; i++) {
            parameter.energyByHour[i] = longFromPayload(buffer, 4 + i * 4);
        }

        return parameter;
    }

    public final long[] getEnergyByHour() {
        return energyByHour;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setEnergyByHour(long[] energyByHour) {
        this.energyByHour = energyByHour;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public byte[] toPayload() {

        ByteBuffer buffer = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        longToPayload(buffer, 0, timestamp);

        // Needs energyByHour to be set, because a null array throws NullPointerException at
        // length. With 24 entries, the last slot ends at byte 100, filling the buffer.
        for (int i = 0; i < energyByHour.length; i++) {
            longToPayload(buffer, 4 + i * 4, energyByHour[i]);
        }

        return buffer.array();
    }
}
