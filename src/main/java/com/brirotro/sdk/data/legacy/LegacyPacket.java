package com.brirotro.sdk.data.legacy;

/** One 20-byte record frame of the patches without HR: kind, index, command and the frame. */
public abstract class LegacyPacket {

    public final LegacyPacketType type;
    public int index;
    public byte command;
    public byte[] raw;
    /** The frame's data bytes, those the record's CRC covers. */
    public byte[] payload;

    protected LegacyPacket(LegacyPacketType type) {
        this.type = type;
    }
}
