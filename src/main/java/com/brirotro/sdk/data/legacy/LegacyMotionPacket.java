package com.brirotro.sdk.data.legacy;

import com.brirotro.sdk.model.Motion;

/** Frame 2 of a motion record: six motions. */
public class LegacyMotionPacket extends LegacyPacket {
    public Motion[] acc;

    public LegacyMotionPacket() {
        super(LegacyPacketType.BODY_2);
    }
}
