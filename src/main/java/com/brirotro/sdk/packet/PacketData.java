package com.brirotro.sdk.packet;

import com.brirotro.sdk.model.Motion;

/**
 * The packets of a mode-one record: a header (time, lead-on, three RR intervals), bodies (an RR
 * interval and four motions each) and an end (two motions and five RWL values).
 */
public class PacketData {

    public enum PacketType {HEADER, BODY, END}

    public abstract static class Packet {
        public final PacketType type;
        /** Byte 2 of the frame: which of the two streams (flash 0x01 or live 0x02) it belongs to. */
        public int index;
        /** Byte 3 of the frame: the packet's place in the record, 0 (header) to 3 (end). */
        public int code;
        public byte[] rawFrame;

        protected Packet(PacketType type) {
            this.type = type;
        }

        /** The packet's place in its record, which the records check for gaps. */
        public int getIndex() {
            return code;
        }
    }

    public static class HeaderPacket extends Packet {
        public boolean leadOn;
        public long time;
        public int[] rri;

        public HeaderPacket() {
            super(PacketType.HEADER);
        }
    }

    public static class BodyPacket extends Packet {
        public int[] rri;
        public Motion[] acc;

        public BodyPacket() {
            super(PacketType.BODY);
        }
    }

    public static class EndPacket extends Packet {
        public Motion[] acc;
        public int[] rwl;

        public EndPacket() {
            super(PacketType.END);
        }

        /** Records of the 0x01 stream come from the patch's flash memory. */
        public boolean isFlash() {
            return index == 0x01;
        }
    }
}
