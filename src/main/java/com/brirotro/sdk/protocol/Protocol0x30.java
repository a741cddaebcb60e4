/*
 * Splits a 0x30-header record into named fields based on the frame index held in byte 1. Frame 0
 * carries a timestamp, a byte shared by leadOn and activity, RR intervals and acc. Frame 1 carries
 * acc and the start of the ECG data, frames 2–28 carry ECG only, and frame 29 closes the record
 * with acc, sequence, heart rate and checksum. parseFrame handles one frame at a time, and
 * parseAll adds a fixed accFrequency to the base result.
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

public class Protocol0x30 extends AbsProtocol {
    //--------------------------------------------------------------------------------------------------------------
    // Constant
    //--------------------------------------------------------------------------------------------------------------
    public static final String HEADER_HEX = "0x30";
    /**
     * Index of the closing frame, so a full record spans frames 0–29, 30 in all.
     */
    public static final int FRAME_TYPE = 29;

    /**
     * 48 is 0x30, the header byte value ProtocolManager maps to this protocol.
     */
    public static final int CODES[] = new int[]{48};


    /*-----------------------------------------------------------------------------------------------------------------
     * Init
     *----------------------------------------------------------------------------------------------------------------*/
    public Protocol0x30(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }

    @Override
    public void registerParsers(ParserManager manager) {
        super.registerParsers(manager);
        // Adds an AccParser for the acc key after the base registrations.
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
        // Masking reads byte 1 as unsigned, so a value of 0x1D gives 29 and marks the tail.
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
        int frameType = frameBytes[1] & 0xff;
        if (frameType == 0) {
            parseField(FrameField.TIMESTAMP, frameBytes, 2, 4);
            parseField(DataKey.leadOn, frameBytes, 6, 1);
            // leadOn and activity are both taken from byte 6.
            parseField(DataKey.activity, frameBytes, 6, 1);
            parseField(DataKey.rri, frameBytes, 7, 10);
            parseField(DataKey.acc, frameBytes, 17, 3);
            // Covers bytes 2–19, 18 bytes, which is every data byte of a full frame.
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (frameType == 1) {
            parseField(DataKey.acc, frameBytes, 2, 12);
            parseField(DataKey.ecg, frameBytes, 14, 6);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (2 <= frameType && frameType <= 28) {
            parseField(DataKey.ecg, frameBytes, 2, 18);
            parseField(FrameField.PAYLOAD, frameBytes, 2, 18);

        } else if (frameType == FRAME_TYPE) {
            parseField(DataKey.acc, frameBytes, 2, 8);
            parseField(FrameField.SEQUENCE, frameBytes, 10, 2);
            parseField(DataKey.hr, frameBytes, 12, 2);
            parseField(FrameField.CHECKSUM, frameBytes, 14, 2);
            // The tail payload is 12 bytes (2–13) and leaves out the 2 checksum bytes at 14–15.
            parseField(FrameField.PAYLOAD, frameBytes, 2, 12);
        }
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> originalRawDataMap) {
        Map<String, Object> result = super.parseAll(crc, originalRawDataMap);
        // Set to 5 whatever acc data was parsed.
        result.put(DataType.DataKey.accFrequency, 5);
        return result;
    }
}
