/*
 * Decodes packets with command code 0x64 frame by frame, with no assembler. Index 0 starts a
 * packet and index 0x1e (30) ends it, so one packet spans 31 frames. parseFrame hands the byte
 * ranges of each index to named fields through parseField. An AccParser is registered for the acc
 * field, and parseAll adds a fixed acc frequency of 5 to the parent's result.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.parser.AccParser;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.ParserManager;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;

import java.util.Map;

public class Protocol0x64Handler extends AbsProtocol {
    public static final String typeCode = "0x64";
    public static final int endCode = 0x1e;
    public static final int[] commands = {0x64};

    public Protocol0x64Handler(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
        super(device, ackHandler, sampleCallback);
    }

    @Override
    public String getName() {
        return typeCode;
    }

    @Override
    public int[] getCodes() {
        return commands;
    }

    @Override
    public boolean isFirstFrame(byte[] data) {
        // The mask reads the index as 0-255, so an index byte above 127 is not taken as negative.
        int code = data[1] & 0xff;
        return code == 0;
    }

    @Override
    public boolean isTailFrame(byte[] data) {
        int code = data[1] & 0xff;
        return code == endCode;
    }


    @Override
    public void registerParsers(ParserManager parserManager) {
        super.registerParsers(parserManager);
        parserManager.register(DataType.DataKey.acc, new AccParser());
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> metaDataMap) {
        Map<String, Object> map = super.parseAll(crc, metaDataMap);
        // Relies on the parent returning a non-null map; the value 5 is set for every packet,
        // whatever its content.
        map.put(DataType.DataKey.accFrequency, 5);
        return map;
    }

    @Override
    public void parseFrame(byte[] data) {
        // byte 1 is the frame index; each index has its own field layout
        int code = data[1] & 0xff;
        if (code == 0) {
            parseField(FrameField.TIMESTAMP, data, 2, 4);
            // leadOn and activity are both read from the same byte, byte 6.
            parseField(DataType.DataKey.leadOn, data, 6, 1);
            parseField(DataType.DataKey.activity, data, 6, 1);
            parseField(DataType.DataKey.rri, data, 7, 10);
            // acc comes from frame 0 bytes 17-19 and frame 1 bytes 2-13, 15 bytes in all.
            parseField(DataType.DataKey.acc, data, 17, 3);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code == 1) {
            parseField(DataType.DataKey.acc, data, 2, 12);
            parseField(DataType.DataKey.ecg, data, 14, 6);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code >= 2 && code <= 28) {
            // Indexes 2 to 28 are 27 frames of 18 ECG bytes each; with 6 bytes from frame 1 and 8
            // from frame 29, a packet holds 6 + 486 + 8 = 500 ECG bytes.
            parseField(DataType.DataKey.ecg, data, 2, 18);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code == 29) {
            parseField(DataType.DataKey.ecg, data, 2, 8);
            parseField(FrameField.COUNTER, data, 10, 2);
            parseField(DataType.DataKey.hr, data, 12, 2);
            parseField(DataType.DataKey.rwl, data, 14, 5);
            parseField(FrameField.FLAG, data, 19, 1);
            // PAYLOAD here stops at byte 18, so the FLAG byte at 19 is left out of it.
            parseField(FrameField.PAYLOAD, data, 2, 17);
        } else if (code == endCode) {
            // The end frame carries only a flag and no PAYLOAD; indexes above 30 match no branch
            // and are ignored.
            parseField(FrameField.FLAG, data, 2, 1);
        }
    }


}
