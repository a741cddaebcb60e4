/*
 * Reassembles packets with command code 0x52 into a ShortPacket sized from bytes 2-3 of the start
 * frame. It also registers a StatusParser for the STATUS field besides the parent's parsers. Each
 * start frame replaces the assembler, and all following frames are appended to it. isTailFrame,
 * onPacketsVerified, onBeforeEmit and parseAll all read that shared packet, and they return false
 * or null or skip their work until a start frame has been seen. isOutdated always reports false.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.frame2.ShortPacket;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.ParserManager;
import com.brirotro.sdk.parser.StatusParser;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;

import java.util.Map;

public class Protocol0x52Handler extends AbsProtocol {

    public static final String protocolName = "Protocol_0x52";
    public static final String typeCode = "0x52";
    public static final int[] commands = {0x52};


    /**
     * Null until the first start frame; each new start frame drops any packet still being built.
     */
    public ShortPacket assembler;

    public Protocol0x52Handler(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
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
        // Has no null check, so it depends on parseFrame having already created the assembler.
        return assembler.hasRemainder();
    }

    @Override
    public int[] getCodes() {
        return commands;
    }

    @Override
    public boolean isOutdated(Long generateTime) {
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
    public void registerParsers(ParserManager parserManager) {
        super.registerParsers(parserManager);
        // Added after the parent's parsers so the STATUS field gets a parser as well.
        parserManager.register(FrameField.STATUS, new StatusParser());
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> metaDataMap) {
        if (assembler == null) {
            return null;
        }
        // metaDataMap is ignored; the result is the assembled packet's own map.
        return assembler.toMap(crc);
    }

    @Override
    public void parseFrame(byte[] data) {
        // a start frame begins a new packet; bytes 2-3 give its size
        if (isFirstFrame(data)) {
            int frameLen = ByteUtils.byte2UnsignedInt(data[2], data[3]);
            assembler = new ShortPacket(device, this);
            assembler.init(frameLen, data.length, 2);
        }

        if (assembler != null) {
            // The start frame is appended as well, because the assembler is created just above
            // this check.
            assembler.append(data);
        } else {
            LogUtils.e("there is no start frame: " + ByteUtils.getRawData(data));
        }
    }
}
