package com.brirotro.sdk.data.legacy;

/** The middle frames: nine ECG samples. */
public class LegacyBodyTwoPacket extends LegacyPacket {

    public int[] ecg;

    public LegacyBodyTwoPacket() {
        super(LegacyPacketType.BODY_2);
    }
}
