/*
 * Abstract parser for a multi-frame packet in which byte 1 of each frame is its frame counter: 0
 * opens the packet and 3 closes it. Each frame's slices are passed to parseField under a data key,
 * and parseAll adds a fixed accelerometer frequency of 10 to whatever the base class assembled.
 * Frames 0 to 2 also record bytes 2 to 19 as PAYLOAD, while the tail frame carries only a two-byte
 * checksum.
 */
package com.brirotro.sdk.frame;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.parser.AccParser;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.ParserManager;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.protocol.AckHandler;

import java.util.Map;

public abstract class AccelerometerFrameParser extends AbsProtocol {

    public static final int FRAME_TYPE = 0x03;

    public AccelerometerFrameParser(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
        super(device, ackHandler, sampleCallback);
    }

    @Override
    public void registerParsers(ParserManager parserManager) {
        super.registerParsers(parserManager);
        // Adds an AccParser for the acc key on top of the parsers the base class registers.
        parserManager.addParser(DataType.DataKey.acc, new AccParser());
    }

    @Override
    public void parseFrame(byte[] data) {
        // The counter is masked so it is read unsigned, and counters outside 0 to 3 fall through
        // every branch and are ignored. Because reads go up to index 19, frames must be at least
        // 20 bytes long.
        int FC = data[1] & 0xff;
        if (FC == 0) {
            parseField(FrameField.TIMESTAMP, data, 2, 4);// timestamp
            parseField(FrameField.SEQUENCE, data, 6, 2);// sequence
            parseField(DataType.DataKey.leadOn, data, 8, 1);// leadOn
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
        } else if (FC == FRAME_TYPE) {
            parseField(FrameField.CHECKSUM, data, 2, 2);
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
