/*
 * Decodes a sample sent as one run of 0x42 frames, which subtype 0x00 opens and subtype 0x86
 * closes. parseFrame slices each frame by subtype into header fields, acc, offset, ecg and
 * checksum. parseAll then turns the acc, sequence and offset bytes into motions and unsigned
 * offsets.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.MotionParser;
import com.brirotro.sdk.parser.ParserManager;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;

import java.util.Map;

public class Protocol0x42 extends AbsProtocol {
    public static final String PROTOCOL_NAME = "Protocol_0x42";
    public static final String TYPE_KEY = "0x42";
    public static final int END_CODE = 0x86;
    public static final int[] FRAME_CODES = {
            0x42,
    };

    @Override
    public void registerParsers(ParserManager manager) {
        super.registerParsers(manager);
        manager.registerParser(DataType.DataKey.acc);
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> metaDataMap) {
        // Builds on the base result. accFrequency is the count of parsed motions, and each offset
        // byte is passed through ByteUtils.toUnsignedInt, giving one int per byte.
        Map<String, Object> map = super.parseAll(crc, metaDataMap);
        byte[] accFrame = metaDataMap.get(DataType.DataKey.acc);
        byte[] sequenceByte = metaDataMap.get(FrameField.SEQUENCE);
        byte[] offsetByte = metaDataMap.get(FrameField.OFFSET);
        Motion[] motions = MotionParser.parseMotions(accFrame, sequenceByte, offsetByte);
        map.put(DataType.DataKey.acc, motions);
        map.put(DataType.DataKey.accFrequency, motions.length);
        int[] offset = new int[offsetByte.length];
        for (int index = 0; index < offset.length; index++) {
            offset[index] = ByteUtils.toUnsignedInt(offsetByte[index]);
        }
        map.put(DataType.DataKey.accOffset, offset);
        return map;
    }

    @Override
    public void parseFrame(byte[] frame) {
        // The subtype in frame[1] is read unsigned. Data starts at index 2.
        int type = 0xff & frame[1];
        if (type == 0x00) {
            appendBytes(FrameField.TIMESTAMP, frame, 2, 4);
            appendBytes(FrameField.FLAGS, frame, 2 + 4, 2);
            appendBytes(DataType.DataKey.leadOn, frame, 2 + 4 + 2, 1);
            // Byte 8 is stored under both leadOn and activity. The payload covers 2..18 as 17
            // bytes.
            appendBytes(DataType.DataKey.activity, frame, 2 + 4 + 2, 1);
            appendBytes(DataType.DataKey.rri, frame, 2 + 4 + 2 + 1, 10);
            appendBytes(FrameField.PAYLOAD, frame, 2, 17);
        } else if (type == 0x01) {
            // Sequence sits at 2..3, followed by 16 acc bytes at 4..19.
            appendBytes(FrameField.SEQUENCE, frame, 2, 2);
            appendBytes(DataType.DataKey.acc, frame, 2 + 2, 16);  // acc
            appendBytes(FrameField.PAYLOAD, frame, 2, 18);
        } else if (0x02 <= type && type <= 0x5A) {
            // There are 89 subtypes of 18 bytes, so the acc slices total 16 + 1602 + 2 = 1620.
            appendBytes(DataType.DataKey.acc, frame, 2, 18);
            appendBytes(FrameField.PAYLOAD, frame, 2, 18);
        } else if (type == 0x5B) {
            appendBytes(DataType.DataKey.acc, frame, 2, 2);
            // The two final acc bytes come first, then the first 16 offset bytes at 4..19.
            appendBytes(FrameField.OFFSET, frame, 2 + 2, 16);
            appendBytes(FrameField.PAYLOAD, frame, 2, 18);
        } else if (0x5C <= type && type <= 0x6A) {
            // Of the 15 offset subtypes only 0x6A is short, so the offset slices total 16 + 14 ×
            // 18 + 2 = 270. The payload is cut to the same length.
            int length = (type == 0x6A) ? 2 : 18;
            appendBytes(FrameField.OFFSET, frame, 2, length);
            appendBytes(FrameField.PAYLOAD, frame, 2, length);
        } else if (0x6B <= type && type <= 0x85) {
            // Subtypes 0x6B to 0x85 give 27 × 18 = 486 bytes, so with the closing 14 the ecg
            // slices total 500.
            appendBytes(DataType.DataKey.ecg, frame, 2, 18);
            appendBytes(FrameField.PAYLOAD, frame, 2, 18);
        } else if (type == END_CODE) {
            appendBytes(DataType.DataKey.ecg, frame, 2, 14);
            // The checksum at 16..17 is left out of the payload. Subtypes above 0x86 append
            // nothing.
            appendBytes(FrameField.CHECKSUM, frame, 2 + 14, 2);
            appendBytes(FrameField.PAYLOAD, frame, 2, 14);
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
        int type = 0xff & frame[1];
        return type == END_CODE;
    }

    @Override
    public boolean isFirstFrame(byte[] frame) {
        int type = 0xff & frame[1];
        return type == 0;
    }

    public Protocol0x42(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }
}
