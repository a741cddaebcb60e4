package com.brirotro.sdk.data.packet;

/** Last frame of a record: the CRC, and in 250 Hz records the last ECG samples, millis and HR. */
public class EndPacket extends Packet {

    public int crc;
    public byte crcLow;
    public int[] ecg;
    public int millis;
    public int hr;

    public EndPacket() {
        super(PacketType.END);
    }
}
