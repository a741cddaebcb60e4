package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RunTimeCounter extends Parameter {
    public static final int ID=69;

    private boolean isEnabled;// True - the send intervals count all started single records or the defined pulse interval in idle mode, default disabled (false).

    /**
     * Only byte 0 is read; bytes 1 to 127 mean enabled, anything else disabled, and an empty
     * payload throws IndexOutOfBoundsException.
     */
    public static RunTimeCounter fromPayload(byte[] b)
    {
        RunTimeCounter runTimeCounter=new RunTimeCounter();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        runTimeCounter.isEnabled=Parameter.booleanFromPayload(byteBuffer, 0);

        return runTimeCounter;
    }

    /**
     * A new instance starts disabled because boolean fields default to false.
     */
    public final boolean getIsEnabled() {
        return isEnabled;
    }

    public final void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.booleanToPayload(byteBuffer, 0, isEnabled);
        return byteBuffer.array();
    }
}
