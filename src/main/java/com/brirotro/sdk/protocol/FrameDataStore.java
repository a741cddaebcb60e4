/*
 * Holds a packet's raw field bytes, keyed by field name, and turns them into values later through
 * a ParserManager. Frames add their slices with appendBytes, so a field split across frames ends
 * up as one array. Once the packet is whole, parseAll builds the time from the two timestamp
 * fields and runs the registered parser for every stored key. clear resets everything between
 * packets.
 */
package com.brirotro.sdk.protocol;

import androidx.annotation.CallSuper;

import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.parser.AccParser;
import com.brirotro.sdk.parser.ActivityParser;
import com.brirotro.sdk.parser.BatteryParser;
import com.brirotro.sdk.parser.CrcFwParser;
import com.brirotro.sdk.parser.CrcSdkParser;
import com.brirotro.sdk.parser.EcgParser;
import com.brirotro.sdk.parser.ExtraFieldParser;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.parser.HrParser;
import com.brirotro.sdk.parser.LeadOnParser;
import com.brirotro.sdk.parser.ParserManager;
import com.brirotro.sdk.parser.RriParser;
import com.brirotro.sdk.parser.RwlParser;
import com.brirotro.sdk.parser.TemperatureParser;
import com.brirotro.sdk.parser.TimestampMillisParser;
import com.brirotro.sdk.parser.TimestampParser;
import com.brirotro.sdk.arrays.ArrayUtils2;

import java.util.HashMap;
import java.util.Map;

/**
 * Raw frame data store and parse it
 * Support temporarily store data, and parse it later.
 */
public class FrameDataStore {

    /**
     * One byte array per field, holding every slice appended since the last clear.
     */
    public Map<String, byte[]> rawData = new HashMap<>();
    public ParserManager parserManager;

    /**
     * Runs from this class's constructor, before any subclass field initializers, so overrides
     * must call super and must not depend on subclass fields; acc and accMinor each get their own
     * AccParser.
     */
    @CallSuper
    public void registerParsers(ParserManager parserManager) {
        parserManager.register(FrameField.TIMESTAMP_MILLIS, (new TimestampMillisParser()));
        parserManager.register(FrameField.TIMESTAMP, (new TimestampParser()));
        parserManager.register(DataType.DataKey.leadOn, (new LeadOnParser()));
        parserManager.register(DataType.DataKey.activity, (new ActivityParser()));
        parserManager.register(DataType.DataKey.hr, (new HrParser()));
        parserManager.register(DataType.DataKey.battery, (new BatteryParser()));
        parserManager.register(DataType.DataKey.rri, (new RriParser()));
        parserManager.register(DataType.DataKey.rwl, (new RwlParser()));
        parserManager.register(DataType.DataKey.acc, (new AccParser()));
        parserManager.register(DataType.DataKey.accMinor, (new AccParser()));
        parserManager.register(DataType.DataKey.ecg, (new EcgParser()));
        parserManager.register(DataType.DataKey.temperature, new TemperatureParser());
        parserManager.register(FrameField.EXTRA_FIELD, new ExtraFieldParser());
        parserManager.register(FrameField.CRC_FW, new CrcFwParser());
        parserManager.register(FrameField.CRC_SDK, new CrcSdkParser());


    }

    public FrameDataStore() {
        parserManager = new ParserManager();
        registerParsers(parserManager);
    }

    public void clear() {
        rawData.clear();
    }

    public void putBytes(String key, byte[] value) {
        this.rawData.put(key, value);
    }

    public byte[] getBytes(String key) {
        return rawData.get(key);
    }

    /**
     * Appends a slice to any bytes already stored under the key.
     */
    public void appendBytes(String key, byte[] data, int startIndex, int dataLen) {
        byte[] old = rawData.get(key);
        byte[] newdata = mergeSlice(old, data, startIndex, dataLen);
        rawData.put(key, newdata);
    }

    /** Collects a field's bytes of one frame; the fields are parsed once the packet is whole. */
    public void parseField(String key, byte[] data, int startIndex, int dataLen) {
        appendBytes(key, data, startIndex, dataLen);
    }

    public byte[] getRawBytes(String key) {
        return rawData.get(key);
    }

    /**
     * A null existing array counts as empty. For example, existing [1,2] with frame [9,3,4,9],
     * startIndex 1 and dataLen 2 gives [1,2,3,4]. A slice that runs past the frame makes
     * System.arraycopy throw.
     */
    public static byte[] mergeSlice(byte[] data, byte[] frame, int startIndex, int dataLen) {
        byte[] oldData = data;
        if (data == null) {
            oldData = new byte[]{};
        }
        byte[] newData = new byte[dataLen];
        System.arraycopy(frame, startIndex, newData, 0, dataLen);
        return ArrayUtils2.concatBytes(oldData, newData);
    }

    /**
     * TIMESTAMP is parsed as seconds and scaled to milliseconds, and TIMESTAMP_MILLIS is added
     * only when that result is positive. For example, 1000 s plus 250 gives 1000250 ms. With no
     * seconds field the result stays Long.MIN_VALUE.
     */
    public Long parseTimestamp(Map<String, byte[]> rawData) {
        Long timeMs = Long.MIN_VALUE;
        byte[] timestampFrame = rawData.get(FrameField.TIMESTAMP);
        if (timestampFrame != null) {
            Object value = parserManager.parse(FrameField.TIMESTAMP, timestampFrame);
            if (value instanceof Long) {
                timeMs = (Long) value * 1000;
            }
        }
        byte[] timestampSliceFrame = rawData.get(FrameField.TIMESTAMP_MILLIS);
        if (timestampSliceFrame != null &&  timeMs>0) {
            Object value = parserManager.parse(FrameField.TIMESTAMP_MILLIS, timestampSliceFrame);
            if (value instanceof Integer) {
                timeMs += (Integer) value;
            }
        }
        return timeMs;
    }

    /**
     * The return type is unchecked, so a wrong target type fails only where the result is
     * assigned.
     */
    public <T> T parseValue(String key, byte[] data) {
        return parserManager.parse(key, data);
    }

    /**
     * The time is added first, then every stored key's parsed value, including the raw timestamp
     * fields themselves; crcCheck is not read.
     */
    public Map<String,Object> parseAll(boolean crcCheck, Map<String, byte[]> rawData) {
        Map<String,Object> result = new HashMap<>();
        result.put(DataType.DataKey.time, parseTimestamp(rawData));
        for (Map.Entry<String, byte[]> entry : rawData.entrySet()) {
            String key = entry.getKey();
            if (key != null) {
                byte[] data = entry.getValue();
                Object value = parseValue(key, data);
                result.put(key, value);
            }
        }
        return result;
    }
}
