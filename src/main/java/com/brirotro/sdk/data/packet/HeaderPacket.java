package com.brirotro.sdk.data.packet;

import com.brirotro.sdk.model.Motion;

/** Frame 0: start time in seconds, lead-on and activity flags, five RR intervals, one motion. */
public class HeaderPacket extends Packet {

    public long startTime;
    public int millis;
    /** The high byte of the heart rate; BodyPacket1 carries the low one. */
    public byte hrHigh;
    public boolean leadOn;
    public boolean activity;
    public int[] rris;
    public int[] rri;
    public Motion motion;
    public Motion acc;

    public HeaderPacket() {
        super(PacketType.HEADER);
    }
}
