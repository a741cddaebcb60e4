package com.brirotro.sdk.frame2;

import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.utils.TimeUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A unit with a time and ECG samples (types 0x6B and 0x6C, and command units): byte 0 the type,
 * bytes 1-4 the time in seconds (big-endian), then the samples, two bytes each, high byte first.
 * The units' layout past the time is this SDK's reading of the packets' callers.
 */
public class EcgUnit implements Serializable {

    public transient AbsProtocol protocol;
    public byte type;
    public long timestampSeconds = -1;
    public int[] ecg = new int[0];
    private final Map<String, Object> dataMap = new HashMap<>();

    public EcgUnit(AbsProtocol protocol) {
        this.protocol = protocol;
    }

    public void parse(int length, byte[] bytes) {
        int end = Math.min(length, bytes.length);
        type = bytes[0];
        if (end >= 5) {
            timestampSeconds = TimeUtils.bytes2Time(bytes[1], bytes[2], bytes[3], bytes[4]);
            dataMap.put(DataType.DataKey.time, timestampSeconds * 1000);
        }
        ecg = new int[Math.max(0, (end - 5) / 2)];
        for (int i = 0; i < ecg.length; i++) {
            ecg[i] = BitUtils.bytesToInt(bytes[5 + i * 2], bytes[6 + i * 2]);
        }
        dataMap.put(DataType.DataKey.ecg, ecg);
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }
}
