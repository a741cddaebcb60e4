package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RelaxNotificationTime extends Parameter {
    public static final int ID=75;

    private byte relayNotification;// Time in seconds after that the relax notification will be notified by the feedback service as unsigned byte - value 0 - disables relax notification

    /**
     * One byte payload; only byte 0 is read, and an empty payload throws
     * IndexOutOfBoundsException.
     */
    public static RelaxNotificationTime fromPayload(byte[] b)
    {
        RelaxNotificationTime relaxNotificationTime=new RelaxNotificationTime();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        relaxNotificationTime.relayNotification=Parameter.byteFromPayload(byteBuffer, 0);

        return relaxNotificationTime;
    }

    /**
     * Returns a signed byte, so mask with 0xFF to get the seconds: 200 is stored as -56.
     */
    public final byte getRelayNotification() {
        return relayNotification;
    }

    public final void setRelayNotification(byte relayNotification) {
        this.relayNotification = relayNotification;
    }

    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.byteToPayload(byteBuffer, 0, relayNotification);
        return byteBuffer.array();
    }
}
