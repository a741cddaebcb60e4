package com.brirotro.sdk.data.packet;

import com.brirotro.sdk.model.Motion;

/** Frame 1 of a 250 Hz record: four motions and three ECG samples. */
public class BodyOnePacket extends Packet {

    public Motion[] acc;
    public int[] ecg;

    public BodyOnePacket() {
        super(PacketType.BODY_1);
    }
}
