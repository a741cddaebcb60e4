package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame2.CommandPacket;
import com.brirotro.sdk.model.Device;

import java.util.Map;

/**
 * One variable-length packet spread over several frames and assembled by a CommandPacket.
 */
public class Protocol0x46 extends AbsProtocol {
    public static final String PROTOCOL_NAME = "Protocol_0x46";

    public static final String TYPE_KEY = "0x46";

    public static final int[] FRAME_CODES = {0x46,};

    public CommandPacket sessionParser;

    @Override
    public boolean isOutdated(Long lastUpdateTime) {
        return false;
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> metaDataMap) {
        // Null until a first frame has been seen.
        if (sessionParser == null) {
            return null;
        } else {
            return sessionParser.toMap(crc);
        }
    }

    @Override
    public void parseFrame(byte[] frame) {
        byte type = frame[1];
        // Bytes 2..3 give the packet length. A new first frame replaces the packet, discarding any
        // unfinished one.
        if (isFirstFrame(frame)) {
            // len
            int sampleLength = ByteUtils.byte2UnsignedInt(frame[2], frame[3]);
            sessionParser = new CommandPacket(device, this);
            sessionParser.init(sampleLength, frame.length, 2);
        }
        // Frames that arrive before any first frame are logged and dropped.
        if (sessionParser != null) {
            sessionParser.append(frame);
        } else {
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
        // False before any first frame. Otherwise the packet decides.
        return sessionParser != null && sessionParser.isLast(frame);
    }

    @Override
    public void onPacketsVerified() {
        if (sessionParser != null) {
            sessionParser.write(this);
        }
    }

    @Override
    public boolean isLegacyCrc() {
        return sessionParser.hasRemainder();
    }

    @Override
    public void onBeforeEmit() {
        if (sessionParser != null) {
            sessionParser.parse(this);
        }
    }

    public Protocol0x46(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }
}
