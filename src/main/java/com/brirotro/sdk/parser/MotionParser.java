package com.brirotro.sdk.parser;

import com.brirotro.sdk.model.Motion;

/**
 * Builds the accelerometer samples of the packets that send them in several fields. The samples
 * are those of AccParser (three signed bytes each); offset byte i, unsigned, is sample i's time
 * offset in the packet. This layout is this SDK's reading of the callers, not a published format.
 */
public class MotionParser {

    /** The sequence bytes only mark the packet; the samples come from acc and offset. */
    public static Motion[] parseMotions(byte[] acc, byte[] sequence, byte[] offset) {
        Motion[] motions = acc == null ? new Motion[0] : new AccParser().parse(acc);
        setOffsets(motions, offset);
        return motions;
    }

    /**
     * info, two bytes big-endian unsigned, is the count of valid samples in acc. Null when the packet
     * has no acc bytes.
     */
    public static Motion[] parse(byte[] acc, byte[] info, byte[] offset) {
        if (acc == null) {
            return null;
        }
        Motion[] all = new AccParser().parse(acc);
        int count = all.length;
        if (info != null && info.length >= 2) {
            count = Math.min(count, ((info[0] & 0xff) << 8) | (info[1] & 0xff));
        }
        Motion[] motions = new Motion[count];
        System.arraycopy(all, 0, motions, 0, count);
        setOffsets(motions, offset);
        return motions;
    }

    private static void setOffsets(Motion[] motions, byte[] offset) {
        for (int i = 0; offset != null && i < motions.length && i < offset.length; i++) {
            motions[i].setOffset(offset[i] & 0xff);
        }
    }
}
