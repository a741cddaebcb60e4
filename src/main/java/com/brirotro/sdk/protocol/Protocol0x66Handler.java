/*
 * Decodes packets with command code 0x66 frame by frame, with no assembler. Index 0 starts a
 * packet and index 0x1e (30) ends it, so a packet spans 31 frames. parseFrame hands each index's
 * byte ranges to named fields through parseField, and several fields run across two frames. An
 * AccParser is registered for acc, and parseAll adds a fixed acc frequency of 5 to the parent's
 * map.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.parser.AccParser;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.ParserManager;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;

import java.util.Map;

public class Protocol0x66Handler extends AbsProtocol {
    public static final String typeCode = "0x66";
    public static final int endCode = 0x1e;
    public static final int[] commands = {0x66};

    public Protocol0x66Handler(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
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
        // Masking reads the index as 0-255, so an index byte above 127 is not negative.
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
        // Requires a non-null map from the parent; 5 is set for every packet whatever it holds.
        map.put(DataType.DataKey.accFrequency, 5);
        return map;
    }

    @Override
    public void parseFrame(byte[] data) {
        // byte 1 is the frame index; each index has its own field layout
        int code = data[1] & 0xff;
        if (code == 0) {
            parseField(FrameField.TIMESTAMP, data, 2, 4);
            parseField(FrameField.COUNTER, data, 6, 2);
            parseField(DataType.DataKey.leadOn, data, 8, 1);
            // leadOn and activity are both read from byte 8.
            parseField(DataType.DataKey.activity, data, 8, 1);
            parseField(DataType.DataKey.rri, data, 9, 10);
            // rwl comes from frame 0 byte 19 and frame 1 bytes 2-5, 5 bytes in all.
            parseField(DataType.DataKey.rwl, data, 19, 1);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code == 1) {
            parseField(DataType.DataKey.rwl, data, 2, 4);
            parseField(DataType.DataKey.hr, data, 6, 2);
            // acc comes from frame 1 bytes 8-19 and frame 2 bytes 2-4, 15 bytes in all.
            parseField(DataType.DataKey.acc, data, 8, 12);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code == 2) {
            parseField(DataType.DataKey.acc, data, 2, 3);
            parseField(DataType.DataKey.ecg, data, 5, 15);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code >= 3 && code <= 28) {
            // Indexes 3 to 28 are 26 frames of 18 ECG bytes, 468 bytes; with 15 from frame 2 and
            // 17 from frame 29, a packet carries 15 + 468 + 17 = 500 ECG bytes.
            parseField(DataType.DataKey.ecg, data, 2, 18);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code == 29) {
            parseField(DataType.DataKey.ecg, data, 2, 17);
            parseField(FrameField.FLAG, data, 19, 1);
            // PAYLOAD stops at byte 18, so the FLAG byte at 19 is not part of it.
            parseField(FrameField.PAYLOAD, data, 2, 17);
        } else if (code == endCode) {
            // The end frame carries only a flag and no PAYLOAD; indexes above 30 match no branch
            // and are ignored.
            parseField(FrameField.FLAG, data, 2, 1);
        }
    }


}
