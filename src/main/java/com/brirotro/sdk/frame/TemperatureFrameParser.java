/*
 * Abstract parser for an 18-frame packet, with byte 1 counting from 0 at the head to 0x11 at the
 * tail. Its layout matches the standard packet except that frame 1 also carries a two-byte
 * temperature. Each slice is handed to parseField under its data key with a PAYLOAD slice
 * alongside, and parseAll adds an accelerometer frequency of 5.
 */
package com.brirotro.sdk.frame;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.protocol.AckHandler;

import java.util.Map;

public abstract class TemperatureFrameParser extends AbsProtocol {

    public static final int FRAME_TYPE = 0x11;

    public TemperatureFrameParser(Device device, AckHandler ackHandler, SampleCallback stateListener) {
        super(device, ackHandler, stateListener);
    }

    @Override
    public void parseFrame(byte[] data) {
        int FC = data[1] & 0xff;
        // Byte 1 is read unsigned, and frames need at least 20 bytes because frame 0 reads up to
        // index 19.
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
            // Temperature takes bytes 8 and 9, which pushes acc to bytes 10 to 19, so frames 1 and
            // 2 give 10 + 18 = 28 acc bytes.
            parseField(DataType.DataKey.temperature, data, 8, 2);// temperature
            parseField(DataType.DataKey.acc, data, 10, 10);// acc

            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (FC == 2) {
            parseField(DataType.DataKey.acc, data, 2, 18);// acc

            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (3 <= FC && FC <= 16) {
            parseField(DataType.DataKey.ecg, data, 2, 18);// ecg

            parseField(FrameField.PAYLOAD, data, 2, 18);
        } else if (FC == FRAME_TYPE) {
            // With 14 full ECG frames at 252 bytes, these 6 tail bytes bring ECG to 258. The
            // checksum follows at bytes 8 and 9, outside PAYLOAD.
            parseField(DataType.DataKey.ecg, data, 2, 6);// ecg
            parseField(FrameField.CHECKSUM, data, 8, 2);

            parseField(FrameField.PAYLOAD, data, 2, 6);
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
        return (b[1] & 0xFF) == FRAME_TYPE;
    }

    @Override
    public boolean isFirstFrame(byte[] b) {
        return (b[1] & 0xFF) == 0;
    }
}
