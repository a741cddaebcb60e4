/*
 * Collects a variable-length 0x47 packet in a ShortPacket. The inherited first-frame check starts
 * a new assembler sized from frame bytes 2 and 3, and every frame from then on is appended to it.
 * The assembler then decides the tail frame, writes after verification, parses before emission and
 * builds the result map.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame2.ShortPacket;
import com.brirotro.sdk.model.Device;

import java.util.Map;

public class Protocol0x47 extends AbsProtocol {
    public static final String PROTOCOL_NAME = "Protocol_0x47";

    public static final String TYPE_KEY = "0x47";

    public static final int[] FRAME_CODES = {0x47,};

    public ShortPacket assembler;

    @Override
    public boolean isOutdated(Long generateTime) {
        return false;
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> metaDataMap) {
        // Returns null until a first frame has created the assembler.
        if (assembler == null) {
            return null;
        } else {
            return assembler.toMap(crc);
        }
    }

    @Override
    public void parseFrame(byte[] frame) {
        // A new first frame replaces the assembler and discards any unfinished packet.
        if (isFirstFrame(frame)) {
            // len
            int sampleLength = ByteUtils.byte2UnsignedInt(frame[2], frame[3]);
            assembler = new ShortPacket(device, this);
            assembler.init(sampleLength, frame.length, 2);
        }
        if (assembler != null) {
            assembler.append(frame);
        } else {
            // Frames that arrive before any first frame are logged and dropped.
            LogUtils.e("there is no start frame: " + ByteUtils.getRawData(frame));
        }
    }


    @Override
    public String getName() {
        return TYPE_KEY;
    }

    @Override
    public int[] getCodes() {
        return FRAME_CODES;
    }

    @Override
    public boolean isTailFrame(byte[] frame) {
        // With no assembler, no frame counts as the tail.
        return assembler != null && assembler.isLast(frame);
    }

    @Override
    public void onPacketsVerified() {
        if (assembler != null) {
            assembler.write(this);
        }
    }

    @Override
    public boolean isLegacyCrc() {
        // The CRC mode follows whether the assembler reports a remainder.
        return assembler.hasRemainder();
    }

    @Override
    public void onBeforeEmit() {
        if (assembler != null) {
            assembler.parse(this);
        }
    }

    public Protocol0x47(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }
}
