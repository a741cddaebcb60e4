package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SleepTime extends Parameter {
    public static final int ID=77;

    private long sleepTime;// Time in hours after that the night mode will be started by sending a command to the sensors - value 0 - disables sleep time

    /**
     * Reads bytes 0 to 3 as an unsigned little-endian count of hours, 0 to 4294967295.
     */
    public static SleepTime fromPayload(byte[] b)
    {
        SleepTime sleepTime=new SleepTime();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        sleepTime.sleepTime=Parameter.longFromPayload(byteBuffer, 0);

        return sleepTime;
    }

    public final long getSleepTime() {
        return sleepTime;
    }

    public final void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * Only the low 32 bits of the long are sent; negative values do not round-trip.
     */
    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.longToPayload(byteBuffer, 0, sleepTime);
        return byteBuffer.array();
    }
}
