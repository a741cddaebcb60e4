package com.brirotro.sdk.data;

import com.brirotro.sdk.model.Motion;

/**
 * The packets of a mode-zero ECG record: a header (one motion, four ECG samples, the time), bodies
 * and an end of ECG samples.
 */
public class EcgPackets {

    public enum PacketType {HEADER, BODY, END}

    public abstract static class Packet {
        public final PacketType type;

        protected Packet(PacketType type) {
            this.type = type;
        }
    }

    public static class HeaderPacket extends Packet {
        public Motion motion;
        public int[] ecg;
        public long time;

        public HeaderPacket() {
            super(PacketType.HEADER);
        }
    }

    public static class BodyPacket extends Packet {
        public int[] ecg;

        public BodyPacket() {
            super(PacketType.BODY);
        }
    }

    public static class EndPacket extends Packet {
        public int[] ecg;

        public EndPacket() {
            super(PacketType.END);
        }
    }
}
