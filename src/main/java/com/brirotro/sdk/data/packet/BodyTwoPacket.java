package com.brirotro.sdk.data.packet;

/** The middle frames of a 250 Hz record: nine ECG samples. */
public class BodyTwoPacket extends Packet {

    public int[] ecg;

    public BodyTwoPacket() {
        super(PacketType.BODY_2);
    }
}
