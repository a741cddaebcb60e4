/*
 * Splits a 0x31-header record into fields based on the frame index in byte 1. Frames 0 and 1 match
 * the 0x30 layout. ECG fills frames 2–14, frame 15 ends the ECG with a sequence number, and frame
 * 16 holds only a checksum. parseAll adds a fixed accFrequency of 5 to the base result.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.parser.AccParser;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.ParserManager;

import java.util.Map;

public class Protocol0x31 extends AbsProtocol {

    public static final String HEADER_HEX = "0x31";
    /**
     * Tail index, so a record spans frames 0–16, 17 in all.
     */
    public static final int FRAME_TYPE = 16;

    /**
     * 49 is 0x31, the header byte this protocol is registered under.
     */
    public static final int CODES[] = new int[]{49};

    /*-----------------------------------------------------------------------------------------------------------------
     * Init
     *----------------------------------------------------------------------------------------------------------------*/
    public Protocol0x31(Device device, AckHandler ackHandler, SampleCallback callback) {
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
        // Byte 1 read as unsigned selects the layout; indexes above 16 match no branch and add no
        // fields.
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

        } else if (2 <= frameType && frameType <= 14) {
            parseField(DataKey.ecg, frameBytes, 2, 18);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (frameType == 15) {
            // Frame 15 adds 16 ECG bytes, for 6 + 234 + 16 = 256 per record, with the sequence in
            // bytes 18–19 included in the payload.
            parseField(DataKey.ecg, frameBytes, 2, 16);
            parseField(FrameField.SEQUENCE, frameBytes, 18, 2);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (frameType == FRAME_TYPE) {
            // The tail frame adds no payload, only a 2-byte checksum at bytes 2–3.
            parseField(FrameField.CHECKSUM, frameBytes, 2, 2);
        }
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> originalRawDataMap) {
        Map<String, Object> result = super.parseAll(crc, originalRawDataMap);
        // A fixed 5, with no dependence on the frame contents.
        result.put(DataType.DataKey.accFrequency, 5);
        return result;
    }
}
