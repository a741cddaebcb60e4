package com.brirotro.sdk.packet;

/**
 * The packets of a mode-three record: a header (time, lead-on), bodies of seven RR intervals and an
 * end of four; secondary marks the second stream (frame byte 2 = 6).
 */
public class ModeThreeData {

    public enum ModeThreePacketType {HEADER, BODY, END}

    public abstract static class ModeThreePacket {
        public final ModeThreePacketType type;
        public boolean secondary;

        protected ModeThreePacket(ModeThreePacketType type) {
            this.type = type;
        }
    }

    public static class ModeThreeHeader extends ModeThreePacket {
        public boolean leadOn;
        public long time;

        public ModeThreeHeader() {
            super(ModeThreePacketType.HEADER);
        }
    }

    public static class ModeThreeBody extends ModeThreePacket {
        public int[] rri;

        public ModeThreeBody() {
            super(ModeThreePacketType.BODY);
        }
    }

    public static class ModeThreeEnd extends ModeThreePacket {
        public int[] rri;

        public ModeThreeEnd() {
            super(ModeThreePacketType.END);
        }
    }
}
