/*
 * Reassembles one sample that arrives as two frame runs, code 0x40 and then code 0x41, each
 * handled by its own inner parser that reads the subtype in frame[1] to pick a byte layout. Frames
 * enter through onFrame, which routes on frame[0]. The outer parseFrame, first-frame and tail
 * checks do nothing because the inner parsers make those decisions. The two parsers share
 * metaDataCache: the 0x40 side fills it and schedules an ack without emitting, and the 0x41 side
 * merges its own fields in and emits the combined map through the outer protocol. The outer
 * parseAll then builds motions from the acc, sequence and offset bytes.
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

import java.util.HashMap;
import java.util.Map;

public class Protocol0x40And0x41 extends AbsProtocol {
    public static final String TYPE_KEY = "0x40_0x41";

    public static final int[] FRAME_CODES = {
            0x40, 0x41
    };


    /**
     * Both inner parsers are built in the constructor with the same device, ack handler and
     * callback as this protocol.
     */
    public Frame0x40Parser handler0x40;
    public Frame0x41Parser handler0x41;
    /**
     * Holds the 0x40 run's fields until the 0x41 run completes. It is cleared at a new 0x40 first
     * frame, after a 0x41 tail frame, after each emission and on a 0x40 error.
     */
    public Map<String, byte[]> metaDataCache;

    @Override
    public void parseFrame(byte[] frame) {
    }

    @Override
    public void onFrame(byte[] frame) {
        // frame[0] holds the frame code, and the 0xff mask reads it unsigned. Any code other than
        // 0x40 goes to the 0x41 handler.
        int type = 0xff & frame[0];
        if (type == 0x40) {
            if (handler0x40.isFirstFrame(frame)) {
                // Clearing before the 0x40 handler sees the header drops fields left over from a
                // pair whose 0x41 run never finished.
                metaDataCache.clear();
            }
            handler0x40.onFrame(frame);
        } else {
            handler0x41.onFrame(frame);
            // Checked only after the handler has processed the frame, so the clear follows the
            // handling of the tail frame.
            if (handler0x41.isTailFrame(frame)) {
                metaDataCache.clear();
            }
        }
    }

    @Override
    public boolean isTailFrame(byte[] frame) {
        return false;
    }

    @Override
    public boolean isCrcPassed(boolean crc) {
        // Every CRC result is reported as passed at this level, whatever the argument.
        return true;
    }

    @Override
    public void clear() {
        // Resets the base state, the shared cache and both inner parsers, so a pair in progress is
        // dropped on both sides.
        super.clear();
        metaDataCache.clear();
        handler0x40.clear();
        handler0x41.clear();
    }


    @Override
    public void registerParsers(ParserManager manager) {
        super.registerParsers(manager);
        manager.registerParser(DataType.DataKey.acc);
    }

    @Override
    public Map<String, Object> parseAll(boolean crc, Map<String, byte[]> metaDataMap) {
        // The merged map holds fields from both runs: sequence comes from 0x40 subtype 0x1C, and
        // offset comes from 0x41 subtypes 0xA6 to 0xE3.
        Map<String, Object> map = super.parseAll(crc, metaDataMap);
        byte[] accFrame = metaDataMap.get(DataType.DataKey.acc);
        byte[] sequenceByte = metaDataMap.get(FrameField.SEQUENCE);
        byte[] offsetByte = metaDataMap.get(FrameField.OFFSET);
        Motion[] motions = MotionParser.parseMotions(accFrame, sequenceByte, offsetByte);
        map.put(DataType.DataKey.acc, motions);
        // accFrequency is the number of Motion objects parsed, not a rate taken from timestamps.
        map.put(DataType.DataKey.accFrequency, motions.length);
        int[] offset = new int[offsetByte.length];
        // Each offset byte becomes an int through ByteUtils.toUnsignedInt, so the array has one
        // entry per offset byte.
        for (int index = 0; index < offset.length; index++) {
            offset[index] = ByteUtils.toUnsignedInt(offsetByte[index]);
        }
        map.put(DataType.DataKey.accOffset, offset);
        return map;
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
    public boolean isFirstFrame(byte[] frame) {
        return false;
    }

    public Protocol0x40And0x41(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
        handler0x40 = new Frame0x40Parser(device, ackHandler, callback);
        handler0x41 = new Frame0x41Parser(device, ackHandler, callback);
        metaDataCache = new HashMap<>();
    }

    /**
     * Parser for the 0x40 run: subtype 0x00 is the header, 0x01 to 0x1C carry ecg, 0x1C to 0xE3
     * carry acc, and 0xE3 also carries the checksum.
     */
    public class Frame0x40Parser extends AbsProtocol {
        public static final String TYPE_KEY = "0x40";
        /**
         * This is an instance field rather than static because, before Java 16, an inner class may
         * declare only compile-time constants as static members.
         */
        public final int[] FRAME_CODES = {
                0x40,
        };
        public static final int END_CODE = 0xe3;

        @Override
        public void parseFrame(byte[] frame) {
            // The subtype in frame[1] picks the layout. Data always starts at index 2.
            int type = 0xff & frame[1];
            if (type == 0x00) {
                // Header layout: timestamp at 2..5, flags at 6..7, leadOn at 8 and rri at 9..18.
                // The payload covers 2..18 as 17 bytes.
                appendBytes(FrameField.TIMESTAMP, frame, 2, 4);
                appendBytes(FrameField.FLAGS, frame, 2 + 4, 2);
                appendBytes(DataType.DataKey.leadOn, frame, 2 + 4 + 2, 1);
                appendBytes(DataType.DataKey.rri, frame, 2 + 4 + 2 + 1, 10);
                appendBytes(FrameField.PAYLOAD, frame, 2, 17);
            } else if (0x01 <= type && type <= 0x1B) {
                // Subtypes 0x01 to 0x1B give 27 slices of 18 ecg bytes, and with the 14 bytes from
                // 0x1C the ecg slices total 500 bytes.
                appendBytes(DataType.DataKey.ecg, frame, 2, 18);
                appendBytes(FrameField.PAYLOAD, frame, 2, 18);
            } else if (type == 0x1C) {
                // Mixed frame: ecg at 2..15, sequence at 16..17, and the first two acc bytes at
                // 18..19.
                appendBytes(DataType.DataKey.ecg, frame, 2, 14);
                appendBytes(FrameField.SEQUENCE, frame, 2 + 14, 2);
                appendBytes(DataType.DataKey.acc, frame, 2 + 14 + 2, 2);
                appendBytes(FrameField.PAYLOAD, frame, 2, 18);
            } else if (0x1D <= type && type <= 0xE2) {
                // There are 198 subtypes of 18 acc bytes, so with 0x1C and 0xE3 the acc slices
                // total 2 + 3564 + 10 = 3576 bytes.
                appendBytes(DataType.DataKey.acc, frame, 2, 18);
                appendBytes(FrameField.PAYLOAD, frame, 2, 18);
            } else if (type == END_CODE) {
                // Last frame: 10 acc bytes and the checksum at 12..13, with a payload that stops
                // before the checksum. Subtypes above 0xE3 append nothing.
                appendBytes(DataType.DataKey.acc, frame, 2, 10);
                appendBytes(FrameField.CHECKSUM, frame, 2 + 10, 2);
                appendBytes(FrameField.PAYLOAD, frame, 2, 10);
            }
        }

        @Override
        public void emitSample(boolean crc, Map<String, byte[]> metaDataMap) {
            // Clearing first means the cache holds only this latest 0x40 run, not a merge with an
            // earlier one.
            metaDataCache.clear();
            mergeMetaData(metaDataCache, metaDataMap);

            // Do not send this sample, wait frame 0x41.
            ackHandler.scheduleFirstAck();
        }

        @Override
        public void onError(int code, String error) {
            // Drops the cached 0x40 fields so a failed run cannot be merged into the next 0x41
            // emission.
            metaDataCache.clear();
            super.onError(code, error);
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

        @Override
        public String getName() {
            return TYPE_KEY;
        }

        @Override
        public int[] getCodes() {
            return FRAME_CODES;
        }

        public Frame0x40Parser(Device device, AckHandler ackHandler, SampleCallback callback) {
            super(device, ackHandler, callback);
        }
    }


    /**
     * Parser for the 0x41 run, which carries the rest of the acc bytes and then the offset bytes.
     */
    public class Frame0x41Parser extends AbsProtocol {
        public static final String TYPE_KEY = "0x41";

        public final int[] FRAME_CODES = {
                0x41,
        };

        public final static int END_CODE = 0xe3;

        @Override
        public void parseFrame(byte[] frame) {
            int type = 0xff & frame[1];
            if (type == 0x00) {
                // The header keeps only acc bytes 11..19. Bytes 2..10 go into the payload but
                // under no field key.
                appendBytes(DataType.DataKey.acc, frame, 11, 9);
                appendBytes(FrameField.PAYLOAD, frame, 2, 18);
            } else if (0x01 <= type && type <= 0xA5) {
                // Subtypes 0x01 to 0xA5 add 165 × 18 = 2970 acc bytes, so the acc slices in this
                // run total 9 + 2970 + 9 = 2988.
                appendBytes(DataType.DataKey.acc, frame, 2, 18);
                appendBytes(FrameField.PAYLOAD, frame, 2, 18);
            } else if (type == 0xA6) {
                appendBytes(DataType.DataKey.acc, frame, 2, 9);
                // Split frame: the last 9 acc bytes sit at 2..10 and the first 9 offset bytes at
                // 11..19.
                appendBytes(FrameField.OFFSET, frame, 11, 9);
                appendBytes(FrameField.PAYLOAD, frame, 2, 18);
            } else if (0xA7 <= type && type <= 0xE2) {
                // There are 60 subtypes of 18 offset bytes, so with 0xA6 and 0xE3 the offset
                // slices total 9 + 1080 + 5 = 1094.
                appendBytes(FrameField.OFFSET, frame, 2, 18);
                appendBytes(FrameField.PAYLOAD, frame, 2, 18);
            } else if (type == END_CODE) {
                // Offset takes 2..6 while the checksum sits at 11..12. The payload covers 2..10,
                // including bytes 7..10 that no field stores.
                appendBytes(FrameField.OFFSET, frame, 2, 5);
                appendBytes(FrameField.CHECKSUM, frame, 2 + 9, 2);
                appendBytes(FrameField.PAYLOAD, frame, 2, 9);
            }
        }

        @Override
        public void emitSample(boolean crc, Map<String, byte[]> metaDataMap) {
            // Merges into the cache that the 0x40 parser filled, so the outer emitSample receives
            // the fields of both runs in one map.
            mergeMetaData(metaDataCache, metaDataMap);
            Protocol0x40And0x41.this.emitSample(crc, metaDataCache);

            // Sample emitted, clear metaDataCache.
            metaDataCache.clear();
        }

        @Override
        public void onError(int code, String error) {
            super.onError(code, error);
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

        @Override
        public String getName() {
            return TYPE_KEY;
        }

        @Override
        public int[] getCodes() {
            return FRAME_CODES;
        }

        public Frame0x41Parser(Device device, AckHandler ackHandler, SampleCallback callback) {
            super(device, ackHandler, callback);
        }
    }
}
