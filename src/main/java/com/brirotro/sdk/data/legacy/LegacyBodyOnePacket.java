package com.brirotro.sdk.data.legacy;

import com.brirotro.sdk.model.Motion;

/** Frame 1: four motions and three ECG samples. */
public class LegacyBodyOnePacket extends LegacyPacket {

    public Motion[] acc;
    public int[] ecg;

    public LegacyBodyOnePacket() {
        super(LegacyPacketType.BODY_1);
    }
}
