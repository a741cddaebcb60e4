package com.brirotro.sdk.data.packet;

/**
 * One 20-byte record frame: its kind, index (byte 1), marker or command (byte 0) and the frame
 * itself (bytes, or raw).
 */
public abstract class Packet {

    public final PacketType type;
    public int index;
    public byte marker;
    public byte command;
    public byte[] bytes;
    public byte[] raw;
    /** The frame's data bytes, those the record's CRC covers. */
    public byte[] payload;

    protected Packet(PacketType type) {
        this.type = type;
    }
}
