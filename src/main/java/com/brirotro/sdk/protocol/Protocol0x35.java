/*
 * Splits a 0x35-header record of 224 frames into fields based on the frame index in byte 1. In
 * order, the frames carry a header with timestamp and sequence, a long run of acc data, acc
 * offsets and then ECG, with a checksum in the last frame. parseAll goes further than the base
 * result: it combines the raw acc, acc info and offset bytes through MotionParser into Motion
 * objects. It also exposes the offsets as an int array.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.MotionParser;
import com.brirotro.sdk.parser.ParserManager;

import java.util.Map;

public class Protocol0x35 extends AbsProtocol {
    //--------------------------------------------------------------------------------------------------------------
    // Constant
    //--------------------------------------------------------------------------------------------------------------
    public static final String HEADER_HEX = "0x35";
    /**
     * Tail index: frames 0–223 make one record.
     */
    public static final int FRAME_TYPE = 223;

    /**
     * 53 is 0x35, the header byte used as this protocol's key.
     */
    public static final int CODES[] = new int[]{53};

    public Protocol0x35(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }

    @Override
    public void registerParsers(ParserManager manager) {
        super.registerParsers(manager);
        // acc is registered without a parser instance; Motion objects for acc are built in
        // parseAll instead.
        manager.register(DataKey.acc);
    }

    @Override
    public int[] getCodes() {
        return CODES;
    }

    @Override
    public String getName() {
        return HEADER_HEX;
    }

    @Override
    public boolean isTailFrame(byte[] frameBytes) {
        return (frameBytes[1] & 0xff) == FRAME_TYPE;
    }

    @Override
    public boolean isFirstFrame(byte[] frameBytes) {
        return (frameBytes[1] & 0xff) == 0;
    }

    @Override
    public void parseFrame(byte[] frameBytes) {
        int frameType = frameBytes[1] & 0xff;
        if (frameType == 0) {
            // 起始时间戳/帧序号
            parseField(FrameField.TIMESTAMP, frameBytes, 2, 4);
            parseField(FrameField.SEQUENCE, frameBytes, 6, 2);
            parseField(DataKey.leadOn, frameBytes, 8, 1);
            parseField(DataKey.rri, frameBytes, 9, 10);
            // Payload spans bytes 2–18, 17 bytes, the same span as the fields above.
            parseField(FrameField.PAYLOAD, frameBytes, 2, 17);

        } else if (frameType == 1) {
            // 加速度计状态/加速度数据
            parseField(FrameField.ACC_INFO, frameBytes, 2, 2);
            // acc bytes per record: 16 here, 165 × 18 in frames 2–166 and 14 in frame 167, for
            // 3000 in all.
            parseField(DataKey.acc, frameBytes, 4, 16);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (2 <= frameType && frameType <= 166) {
            // 加速度数据
            parseField(DataKey.acc, frameBytes, 2, 18);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (frameType == 167) {
            // 加速度数据/偏移量
            parseField(DataKey.acc, frameBytes, 2, 14);
            parseField(FrameField.ACC_OFFSET, frameBytes, 16, 4);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (168 <= frameType && frameType <= 195) {
            // 偏移量
            parseField(FrameField.ACC_OFFSET, frameBytes, 2, frameType == 195 ? 10 : 18);
            parseField(FrameField.PAYLOAD, frameBytes, 2, frameType == 195 ? 10 : 18);

        } else if (196 <= frameType && frameType <= 222) {
            // ECG数据
            parseField(DataKey.ecg, frameBytes, 2, 18);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (frameType == FRAME_TYPE) {
            // ECG数据/校验码
            parseField(DataKey.ecg, frameBytes, 2, 14);
            parseField(FrameField.CHECKSUM, frameBytes, 16, 2);
            // Tail payload is bytes 2–15 and leaves out the checksum at 16–17.
            parseField(FrameField.PAYLOAD, frameBytes, 2, 14);
        }
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> originalRawDataMap) {
        Map<String, Object> dataMap = super.parseAll(crc, originalRawDataMap);

        byte[] accRaw = originalRawDataMap.get(DataKey.acc);
        byte[] accInfoRaw = originalRawDataMap.get(FrameField.ACC_INFO);
        byte[] accOffsetRaw = originalRawDataMap.get(FrameField.ACC_OFFSET);
        // MotionParser receives all three raw slices, so acc decoding depends on the info and
        // offset bytes as well as the samples.
        Motion[] motions = MotionParser.parse(accRaw, accInfoRaw, accOffsetRaw);
        // When parsing yields null, the base result's acc and accFrequency entries stay as they
        // were.
        if (motions != null) {
            dataMap.put(DataType.DataKey.acc, motions);
            dataMap.put(DataType.DataKey.accFrequency, motions.length);
        }
        // One int per raw offset byte, in order; a full record gives 500 entries.
        int[] offsets = new int[accOffsetRaw.length];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = ByteUtils.toUnsignedInt(accOffsetRaw[i]);
        }
        dataMap.put(DataKey.accOffset, offsets);

        return dataMap;
    }
}
