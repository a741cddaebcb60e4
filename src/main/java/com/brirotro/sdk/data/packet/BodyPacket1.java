package com.brirotro.sdk.data.packet;

import com.brirotro.sdk.model.Motion;

/** Frame 1 of a 128 Hz record: four motions and three ECG samples. */
public class BodyPacket1 extends Packet {

    public Motion[] motions;
    public int[] ecg;
    public byte hrLow;

    public BodyPacket1() {
        super(PacketType.BODY_1);
    }
}
