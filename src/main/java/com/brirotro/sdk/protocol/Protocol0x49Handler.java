/*
 * Reassembles packets with command code 0x49 into a ConfigPacket and lets that packet carry out
 * the verify, parse and map steps. parseFrame makes a fresh assembler on each start frame and then
 * appends every frame to it. isTailFrame, onPacketsVerified, onBeforeEmit and parseAll therefore
 * all act on the packet begun by the latest start frame. Until a start frame arrives, these
 * methods return false or null or do nothing, and incoming frames are only logged.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.frame2.ConfigPacket;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;

import java.util.Map;

public class Protocol0x49Handler extends AbsProtocol {

    public static final String protocolName = "Protocol_0x49";
    public static final String typeCode = "0x49";
    public static final int[] commands = {0x49};

    /**
     * Replaced on each start frame, which drops any packet still being assembled; it is null until
     * the first start frame.
     */
    public ConfigPacket assembler;

    public Protocol0x49Handler(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
        super(device, ackHandler, sampleCallback);
    }

    @Override
    public String getName() {
        return typeCode;
    }

    @Override
    public boolean isTailFrame(byte[] data) {
        return assembler != null && assembler.isLast(data);
    }

    @Override
    public boolean isLegacyCrc() {
        // Reads the assembler with no null check, so it relies on parseFrame having already seen a
        // start frame.
        return assembler.hasRemainder();
    }

    @Override
    public int[] getCodes() {
        return commands;
    }

    @Override
    public boolean isOutdated(Long generateTime) {
        // Packets of this type are never reported as outdated, whatever their time.
        return false;
    }

    @Override
    public void onPacketsVerified() {
        if (assembler != null) {
            assembler.write(this);
        }
    }

    @Override
    public void onBeforeEmit() {
        if (assembler != null) {
            assembler.parse(this);
        }
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> metaDataMap) {
        if (assembler == null) {
            return null;
        }
        // metaDataMap is not consulted; the result comes wholly from the assembled packet.
        return assembler.toMap(crc);
    }

    @Override
    public void parseFrame(byte[] data) {
        // a start frame begins a new packet; bytes 2-3 give its size
        if (isFirstFrame(data)) {
            int frameLen = ByteUtils.byte2UnsignedInt(data[2], data[3]);
            assembler = new ConfigPacket(device, this);
            assembler.init(frameLen, data.length, 2);
        }

        // Runs after the start-frame branch, so the start frame itself is the first frame
        // appended.
        if (assembler != null) {
            assembler.append(data);
        } else {
            LogUtils.e("there is no start frame: " + ByteUtils.getRawData(data));
        }
    }
}
