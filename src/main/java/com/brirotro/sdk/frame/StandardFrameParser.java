/*
 * Abstract parser for an 18-frame packet whose byte 1 counts from 0 at the head to 0x11 at the
 * tail. Frame 0 carries timestamp, sequence, leadOn, activity, rri and hr; frames 1 and 2 carry
 * hr, rwl and acc; frames 3 to 16 and the tail carry ecg. Each slice goes to parseField under its
 * key, plus a PAYLOAD slice, and parseAll adds an accelerometer frequency of 5.
 */
package com.brirotro.sdk.frame;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.protocol.AckHandler;

import java.util.Map;

public abstract class StandardFrameParser extends AbsProtocol {

    public static final int FRAME_TYPE = 0x11;

    public StandardFrameParser(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
        super(device, ackHandler, sampleCallback);
    }

    @Override
    public void parseFrame(byte[] data) {
        int FC = data[1] & 0xff;
        if (FC == 0) {
            parseField(FrameField.TIMESTAMP, data, 2, 4);// timestamp
            parseField(FrameField.SEQUENCE, data, 6, 2);// sequence
            parseField(DataType.DataKey.leadOn, data, 8, 1);// leadOn
            parseField(DataType.DataKey.activity, data, 8, 1);// activity
            parseField(DataType.DataKey.rri, data, 9, 10);// rri
            parseField(DataType.DataKey.hr, data, 19, 1);// hr

            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (FC == 1) {
            parseField(DataType.DataKey.hr, data, 2, 1);
            parseField(DataType.DataKey.rwl, data, 3, 5);// rwl
            parseField(DataType.DataKey.acc, data, 8, 12);// acc

            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (FC == 2) {
            parseField(DataType.DataKey.acc, data, 2, 18);// acc

            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (3 <= FC && FC <= 16) {
            parseField(DataType.DataKey.ecg, data, 2, 18);// ecg

            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (FC == FRAME_TYPE) {
            // The tail holds only 4 ECG bytes, with the checksum right after them at bytes 6 and
            // 7, so PAYLOAD covers bytes 2 to 5 only.
            parseField(DataType.DataKey.ecg, data, 2, 4);// ecg
            parseField(FrameField.CHECKSUM, data, 6, 2);

            parseField(FrameField.PAYLOAD, data, 2, 4);
        }
    }


    @Override
    public Map<String, Object> parseAll(boolean crcCheck, Map<String, byte[]> rawData) {
        Map<String, Object> data = super.parseAll(crcCheck, rawData);
        data.put(DataType.DataKey.accFrequency, 5);
        return data;
    }


    @Override
    public boolean isTailFrame(byte[] b) {
        // TemperatureFrameParser uses the same tail counter, 0x11, so this check alone does not
        // tell the two layouts apart.
        return (b[1] & 0xFF) == FRAME_TYPE;
    }

    @Override
    public boolean isFirstFrame(byte[] b) {
        return (b[1] & 0xFF) == 0;
    }
}
