package com.brirotro.sdk.data.legacy;

/** Last frame: the last ECG samples, the milliseconds of the start time and the CRC. */
public class LegacyEndPacket extends LegacyPacket {

    public int[] ecg;
    public int millis;
    public int crc;

    public LegacyEndPacket() {
        super(LegacyPacketType.END);
    }
}
