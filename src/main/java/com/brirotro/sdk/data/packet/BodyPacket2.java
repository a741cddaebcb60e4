package com.brirotro.sdk.data.packet;

/** Frames 2 to 14 of a 128 Hz record: nine ECG samples. */
public class BodyPacket2 extends Packet {

    public int[] ecg;

    public BodyPacket2() {
        super(PacketType.BODY_2);
    }
}
