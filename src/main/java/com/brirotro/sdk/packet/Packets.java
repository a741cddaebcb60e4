package com.brirotro.sdk.packet;

/**
 * Packets of the watch's data stream, and the frames of the 0x35 ECG record that
 * frame3.PacketParser assembles (a header, five kinds of body, an end).
 */
public final class Packets {

    private Packets() {
    }

    public enum PacketType {
        HEADER, BODY_1, BODY_2, BODY_3, BODY_4, BODY_5, END
    }

    /**
     * One received packet, handed on by DeviceDataCallbacks; as a record frame, its kind, the frame,
     * its id (byte 0) and sequence (byte 1).
     */
    public static class Packet {
        public PacketType type;
        public byte[] frame;
        public int id;
        public int sequence;
    }

    /** Sequence 0: lead-on and activity, the time in milliseconds, RR intervals. */
    public static class HeaderPacket extends Packet {
        public boolean leadOn;
        public boolean activity;
        public long time;
        public int[] rri;

        public HeaderPacket() {
            type = PacketType.HEADER;
        }
    }

    /** The first motion bytes and the record's motion sample count. */
    public static class Body1Packet extends Packet {
        public byte[] payload;
        public int sampleCount;

        public Body1Packet() {
            type = PacketType.BODY_1;
        }
    }

    /** Motion bytes. */
    public static class Body2Packet extends Packet {
        public byte[] payload;

        public Body2Packet() {
            type = PacketType.BODY_2;
        }
    }

    /** The last motion bytes and four extra values. */
    public static class Body3Packet extends Packet {
        public byte[] payload;
        public int[] extra;

        public Body3Packet() {
            type = PacketType.BODY_3;
        }
    }

    /** ECG samples. */
    public static class Body4Packet extends Packet {
        public int[] samples;

        public Body4Packet() {
            type = PacketType.BODY_4;
        }
    }

    /** ECG samples. */
    public static class Body5Packet extends Packet {
        public int[] samples;

        public Body5Packet() {
            type = PacketType.BODY_5;
        }
    }

    /** The last ECG samples and the CRC. */
    public static class EndPacket extends Packet {
        public int[] ecg;
        public int crc;

        public EndPacket() {
            type = PacketType.END;
        }
    }
}
