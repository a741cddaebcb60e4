/*
 * Decodes packets with command code 0x65 frame by frame, with no assembler. Index 0 starts a
 * packet and index 0x10 (16) ends it, giving 17 frames per packet. parseFrame hands the byte
 * ranges of each index to named fields through parseField. An AccParser is registered for acc, and
 * parseAll adds a fixed acc frequency of 5 to the parent's map.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.parser.AccParser;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.ParserManager;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;

import java.util.Map;

public class Protocol0x65Handler extends AbsProtocol {
    public static final String typeCode = "0x65";
    public static final int endCode = 0x10;
    public static final int[] commands = {0x65};

    public Protocol0x65Handler(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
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
        // Masking keeps the index in 0-255, so bytes above 127 compare as positive.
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
        // Needs a non-null map from the parent; 5 is written for every packet regardless of
        // content.
        Map<String, Object> map = super.parseAll(crc, metaDataMap);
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
            // leadOn and activity share byte 8.
            parseField(DataType.DataKey.activity, data, 8, 1);
            parseField(DataType.DataKey.rri, data, 9, 10);
            // hr comes from frame 0 byte 19 and frame 1 byte 2, two bytes across two frames.
            parseField(DataType.DataKey.hr, data, 19, 1);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code == 1) {
            parseField(DataType.DataKey.hr, data, 2, 1);
            // acc appears only here, 15 bytes at positions 3-17.
            parseField(DataType.DataKey.acc, data, 3, 15);
            parseField(DataType.DataKey.ecg, data, 18, 2);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code >= 2 && code <= 15) {
            // Indexes 2 to 15 are 14 frames of 18 ECG bytes; adding 2 from frame 1 and 2 from the
            // end frame gives 2 + 252 + 2 = 256 ECG bytes per packet.
            parseField(DataType.DataKey.ecg, data, 2, 18);
            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (code == endCode) {
            parseField(DataType.DataKey.ecg, data, 2, 2);
            // The two flag bytes follow the last ECG bytes, and PAYLOAD covers only those 2 ECG
            // bytes; indexes above 16 match no branch.
            parseField(FrameField.FLAG, data, 4, 2);
            parseField(FrameField.PAYLOAD, data, 2, 2);
        }
    }


}
