/*
 * Resolves a device type code from a model name or an advertisement hex string, and computes an
 * 8-bit CRC over a prefix of a byte array.
 */
package com.brirotro.sdk.ble.command;

import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.codec.ByteConversions;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DeviceTypes {

    public static Map<String, DeviceType> modelTypes;

    static {
        modelTypes = new ConcurrentSkipListMap<>();
        modelTypes.put("AOJ-20A", DeviceType.Thermometer);
        modelTypes.put("AOJ-70A", DeviceType.Oximeter);
        modelTypes.put("AOJ-70B", DeviceType.Oximeter);
        modelTypes.put("AOJ-70C", DeviceType.Oximeter);
        modelTypes.put("AOJ-70D", DeviceType.Oximeter);
        modelTypes.put("AOJ-30B", DeviceType.BloodPressureMeter);
    }

    /**
     * The model is matched case-insensitively, e.g. "aoj-20a" gives Thermometer. Otherwise the
     * advertisement is decoded from hex, and with at least 7 bytes its first byte is returned
     * unsigned as the code, e.g. 0xA0 gives 160. An empty advertisement, failed decoding or fewer
     * than 7 bytes gives Unknown.
     */
    public static int resolveDeviceType(String model, String adv) {
        if (model != null && model.length() > 0) {
            String name = model.toUpperCase();
            if (modelTypes.containsKey(name)) {
                return modelTypes.get(name).getCode();
            }
        }
        if (adv == null || adv.length() == 0) {
            return DeviceType.Unknown.getCode();
        }
        byte[] buffer = ByteConversions.hexToBytes(adv);
        if (buffer != null && buffer.length >= 7) {
            return ByteConversions.toUnsigned(buffer[0]);
        }
        return DeviceType.Unknown.getCode();
    }

    // CRC-8 with reflected polynomial 0x8C and initial value 0.
    public static int computeCrc(byte[] data, int to) {
        // Covers data[0] through data[to - 1], so to must not exceed data.length; to of 0 returns
        // 0.
        int crc = 0;
        for (int i = 0; i < to; ++i) {
            crc ^= ByteConversions.toUnsigned(data[i]);
            for (int k = 0; k < 8; ++k) {
                int ret = crc & 0x01;
                crc >>= 1;
                if (ret == 1) {
                    crc ^= 0x8C;
                    crc = ByteConversions.toUnsigned((byte) crc);
                }
            }
        }
        return crc;
    }

}
