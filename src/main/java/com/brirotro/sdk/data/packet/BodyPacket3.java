package com.brirotro.sdk.data.packet;

/** Frame 15 of a 128 Hz record: eight ECG samples and the milliseconds of the start time. */
public class BodyPacket3 extends Packet {

    public int[] ecg;
    public int millis;
    public int hr;
    public int[] rwl;
    /** The high byte of the record's CRC; the end frame carries the low one. */
    public byte crcHigh;

    public BodyPacket3() {
        super(PacketType.BODY_3);
    }
}
