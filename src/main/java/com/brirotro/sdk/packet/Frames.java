package com.brirotro.sdk.packet;

import com.brirotro.sdk.model.Motion;

/**
 * The frames of the 17-frame ECG record that frame3.FrameParser assembles: a header, three kinds of
 * body and an end frame, the ECG coming as raw bytes.
 */
public final class Frames {

    private Frames() {
    }

    public enum FrameType {
        HEADER, BODY_1, BODY_2, BODY_3, END
    }

    /** One 20-byte frame: kind, index (byte 1), head (byte 0), the frame and its data bytes. */
    public abstract static class Frame {
        public final FrameType type;
        public int index;
        public byte head;
        public byte[] frame;
        public byte[] payload;

        protected Frame(FrameType type) {
            this.type = type;
        }
    }

    /** Index 0: start time, lead-on and activity, RR intervals, the heart rate's high byte. */
    public static class HeaderFrame extends Frame {
        public long seconds;
        public int millis;
        public boolean leadOn;
        public boolean activity;
        public int[] rris;
        public byte trailer;

        public HeaderFrame() {
            super(FrameType.HEADER);
        }
    }

    /** Index 1: the heart rate's low byte, R-wave locations and motions. */
    public static class BodyFrame1 extends Frame {
        public byte heartRate;
        public int[] rwl;
        public Motion[] acc;

        public BodyFrame1() {
            super(FrameType.BODY_1);
        }
    }

    /** Index 2: one motion and the first ECG bytes. */
    public static class BodyFrame2 extends Frame {
        public Motion[] acc;
        public byte[] ecg;

        public BodyFrame2() {
            super(FrameType.BODY_2);
        }
    }

    /** Indexes 3 to 15: ECG bytes. */
    public static class BodyFrame3 extends Frame {
        public byte[] ecg;

        public BodyFrame3() {
            super(FrameType.BODY_3);
        }
    }

    /** Index 16: the last ECG bytes and the CRC. */
    public static class EndFrame extends Frame {
        public byte[] tail;
        public int crc;

        public EndFrame() {
            super(FrameType.END);
        }
    }
}
