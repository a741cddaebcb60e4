package com.brirotro.sdk.packet;

/**
 * The packets of a mode-two record: a header (time, lead-on, five RWL values), a subhead (five RR
 * intervals), bodies of seven ECG samples and an end of five.
 */
public class ModeTwoData {

    public enum ModeTwoPacketType {HEADER, SUBHEAD, BODY, END}

    public abstract static class ModeTwoPacket {
        public final ModeTwoPacketType type;

        protected ModeTwoPacket(ModeTwoPacketType type) {
            this.type = type;
        }
    }

    public static class ModeTwoHeader extends ModeTwoPacket {
        public boolean leadOn;
        public long time;
        public int[] rwl;

        public ModeTwoHeader() {
            super(ModeTwoPacketType.HEADER);
        }
    }

    public static class ModeTwoSubhead extends ModeTwoPacket {
        public int[] rri;

        public ModeTwoSubhead() {
            super(ModeTwoPacketType.SUBHEAD);
        }
    }

    public static class ModeTwoBody extends ModeTwoPacket {
        public int[] ecg;

        public ModeTwoBody() {
            super(ModeTwoPacketType.BODY);
        }
    }

    public static class ModeTwoEnd extends ModeTwoPacket {
        public int[] ecg;

        public ModeTwoEnd() {
            super(ModeTwoPacketType.END);
        }
    }
}
