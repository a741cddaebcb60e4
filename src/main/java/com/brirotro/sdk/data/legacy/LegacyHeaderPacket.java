package com.brirotro.sdk.data.legacy;

import com.brirotro.sdk.model.Motion;

/** Frame 0: start time in seconds, lead-on and activity flags, five RR intervals, one motion. */
public class LegacyHeaderPacket extends LegacyPacket {

    public long startTime;
    public int millis;
    /** The high byte of the heart rate; LegacyBodyPacket carries the low one. */
    public byte extra;
    public boolean leadOn;
    public boolean activity;
    public int[] rri;
    public Motion acc;

    public LegacyHeaderPacket() {
        super(LegacyPacketType.HEADER);
    }
}
