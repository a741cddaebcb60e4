/*
 * Abstract parser for a 19-frame packet, keyed by the counter in byte 1, running from 0 at the
 * head to 0x12 at the tail. Frame 0 holds timestamp, sequence, leadOn, activity, rri and hr;
 * frames 1 to 4 carry acc, and frames 4 to 0x12 carry ecg. Each slice goes to parseField under its
 * data key, together with a PAYLOAD slice. parseAll adds an accelerometer frequency of 10.
 */
package com.brirotro.sdk.frame;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.protocol.AckHandler;

import java.util.Map;

public abstract class ExtendedFrameParser extends AbsProtocol {

    public static final int FRAME_TYPE = 0x12;

    public ExtendedFrameParser(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
        super(device, ackHandler, sampleCallback);
    }

    @Override
    public void parseFrame(byte[] frameData) {
        int FC = frameData[1] & 0xff;
        if (FC == 0) {
            parseField(FrameField.TIMESTAMP, frameData, 2, 4);// timestamp
            parseField(FrameField.SEQUENCE, frameData, 6, 2);// sequence
            parseField(DataType.DataKey.leadOn, frameData, 8, 1);// leadOn
            // Reads the same byte as leadOn, so both keys receive byte 8.
            parseField(DataType.DataKey.activity, frameData, 8, 1);// Activity
            parseField(DataType.DataKey.rri, frameData, 9, 10);// rri
            parseField(DataType.DataKey.hr, frameData, 19, 1);// hr

            parseField(FrameField.PAYLOAD, frameData, 2, 18);
        } else if (0 < FC && FC < 4) {
            if (FC == 1) {
                parseField(DataType.DataKey.hr, frameData, 2, 1);
                parseField(DataType.DataKey.rwl, frameData, 3, 5);// rwl
                parseField(DataType.DataKey.acc, frameData, 8, 12);// acc

                parseField(FrameField.PAYLOAD, frameData, 2, 18);
            } else {
                parseField(DataType.DataKey.acc, frameData, 2, 18);// acc

                parseField(FrameField.PAYLOAD, frameData, 2, 18);
            }
        } else if (FC == 4) {
            parseField(DataType.DataKey.acc, frameData, 2, 12);// acc
            parseField(DataType.DataKey.ecg, frameData, 14, 6);// ecg

            parseField(FrameField.PAYLOAD, frameData, 2, 18);
        } else if (5 <= FC && FC <= 17) {
            parseField(DataType.DataKey.ecg, frameData, 2, 18);// ecg

            parseField(FrameField.PAYLOAD, frameData, 2, 18);
        } else if (FC == FRAME_TYPE) {
            parseField(DataType.DataKey.ecg, frameData, 2, 16);// ecg
            parseField(FrameField.CHECKSUM, frameData, 18, 2);
            // The tail's PAYLOAD stops at byte 17, which leaves the checksum in bytes 18 and 19
            // out of it.
            parseField(FrameField.PAYLOAD, frameData, 2, 16);
        }

    }


    @Override
    public Map<String, Object> parseAll(boolean crcCheck, Map<String, byte[]> rawData) {
        Map<String, Object> data = super.parseAll(crcCheck, rawData);
        data.put(DataType.DataKey.accFrequency, 10);
        return data;
    }


    @Override
    public boolean isTailFrame(byte[] b) {
        return (b[1] & 0xFF) == FRAME_TYPE;
    }

    @Override
    public boolean isFirstFrame(byte[] b) {
        return (b[1] & 0xFF) == 0;
    }
}
