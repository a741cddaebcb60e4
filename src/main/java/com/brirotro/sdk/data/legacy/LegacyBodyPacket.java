package com.brirotro.sdk.data.legacy;

import com.brirotro.sdk.model.Motion;

/** Frame 1 of a motion record: the heart rate's low byte, five R-wave locations and four motions. */
public class LegacyBodyPacket extends LegacyPacket {
    public byte hrLow;
    public int[] rwl;
    public Motion[] acc;

    public LegacyBodyPacket() {
        super(LegacyPacketType.BODY_1);
    }
}
