package com.brirotro.sdk.data.packet;

/** Frame 15 of a 128 Hz record: eight ECG samples and the milliseconds of the start time. */
public class BodyPacket3 extends Packet {

    public int[] ecg;
    public int millis;

    public BodyPacket3() {
        super(PacketType.BODY_3);
    }
}
