/*
 * Splits a 0x36-header record of 31 frames into fields based on the frame index in byte 1. Frames
 * 0–28 match the 0x30 layout. Frame 29 adds an rwl field and a one-byte checksum, and frame 30
 * carries only a one-byte checksum. parseAll derives accFrequency from the number of Motion
 * entries found under acc, falling back to 5.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.parser.AccParser;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.ParserManager;
import com.brirotro.sdk.utils.MapUtils;

import java.util.Map;

public class Protocol0x36 extends AbsProtocol {


    public static final String HEADER_HEX = "0x36";
    /**
     * Tail index, so a record is frames 0–30.
     */
    public static final int FRAME_TYPE = 30;

    /**
     * 54 is 0x36, the header byte this protocol answers to.
     */
    public static final int CODES[] = new int[]{54};

    /*-----------------------------------------------------------------------------------------------------------------
     * Init
     *----------------------------------------------------------------------------------------------------------------*/
    public Protocol0x36(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }

    @Override
    public void registerParsers(ParserManager manager) {
        super.registerParsers(manager);
        manager.register(DataKey.acc, new AccParser());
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

    /*-----------------------------------------------------------------------------------------------------------------
     * Parse
     *----------------------------------------------------------------------------------------------------------------*/
    @Override
    public void parseFrame(byte[] frameBytes) {
        // Byte 1 read as unsigned picks the layout; indexes above 30 add no fields.
        int frameType = frameBytes[1] & 0xff;
        if (frameType == 0) {
            parseField(FrameField.TIMESTAMP, frameBytes, 2, 4);
            parseField(DataKey.leadOn, frameBytes, 6, 1);
            parseField(DataKey.activity, frameBytes, 6, 1);
            parseField(DataKey.rri, frameBytes, 7, 10);
            parseField(DataKey.acc, frameBytes, 17, 3);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (frameType == 1) {
            parseField(DataKey.acc, frameBytes, 2, 12);
            parseField(DataKey.ecg, frameBytes, 14, 6);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (2 <= frameType && frameType <= 28) {
            // With frame 1's 6 bytes, these 27 full frames give 492 ECG bytes per record.
            parseField(DataKey.ecg, frameBytes, 2, 18);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (frameType == 29) {
            parseField(DataKey.acc, frameBytes, 2, 8);
            parseField(FrameField.SEQUENCE, frameBytes, 10, 2);
            parseField(DataKey.hr, frameBytes, 12, 2);
            // rwl occupies bytes 14–18 and the checksum byte 19, so the payload covers 17 bytes
            // (2–18) without the checksum.
            parseField(DataKey.rwl, frameBytes, 14, 5);
            parseField(FrameField.CHECKSUM, frameBytes, 19, 1);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 17);

        } else if (frameType == FRAME_TYPE) {
            // The closing frame holds a single checksum byte at index 2 and no payload.
            parseField(FrameField.CHECKSUM, frameBytes, 2, 1);
        }
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> originalRawDataMap) {
        Map<String, Object> result = super.parseAll(crc, originalRawDataMap);
        // Reads acc from the merged result as a Motion array, with null as the fallback.
        Motion[] motions = MapUtils.parserMapValue(result, DataKey.acc, Motion[].class, null);
        // For example, 25 Motion entries give accFrequency 25; without a Motion array the value is
        // 5.
        result.put(DataType.DataKey.accFrequency, motions == null ? 5 : motions.length);
        return result;
    }
}
