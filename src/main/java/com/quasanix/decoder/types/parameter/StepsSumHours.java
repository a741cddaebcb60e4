/*
 * Packs an unsigned 32-bit timestamp and 24 unsigned 16-bit hourly step counts into a 52-byte
 * payload. Bytes 0 to 3 hold the timestamp, and hour i sits at offset 4 plus 2i.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StepsSumHours extends Parameter {
    public static final int ID=35;

    private int[] stepsByHour;// Steps per hour
    private long timestamp;// Timestamp

    public static StepsSumHours fromPayload(byte[] b)
    {
        StepsSumHours stepsSumHours=new StepsSumHours();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        stepsSumHours.timestamp=Parameter.longFromPayload(byteBuffer, 0);
        // Always decodes exactly 24 entries, so the input must be at least 52 bytes; hour 23 is
        // read from bytes 50 and 51.
        stepsSumHours.stepsByHour=new int[24];
        for(int i=0;i
             <stepsSumHours.stepsByHour.length;
             i++) stepsSumHours.stepsByHour[i]=Parameter.intFromPayload(byteBuffer, 4+(i*2));

        return stepsSumHours;
    }

    public final int[] getStepsByHour() {
        return stepsByHour;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setStepsByHour(int[] stepsByHour) {
        this.stepsByHour = stepsByHour;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.longToPayload(byteBuffer, 0, timestamp);
        // Writes stepsByHour.length entries, so the array must hold at most 24 and must not be
        // null; hours left out stay zero, and each count keeps only its low 16 bits.
        for(int i=0;i
             <stepsByHour.length;
             i++) Parameter.intToPayload(byteBuffer, 4+(i*2), stepsByHour[i]);
        return byteBuffer.array();
    }
}
