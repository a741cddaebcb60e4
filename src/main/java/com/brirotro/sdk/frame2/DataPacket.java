/*
 * Decodes a reassembled data payload made of a sequence byte and length-prefixed typed units. A
 * 0x6B unit becomes an EcgUnit measure on its own. A 0x6C header and the sample units that follow
 * it with the same timestamp are collected into UnitComposer bodies. Header time and collected
 * bytes stay in the default key-value store under per-device keys, the same keys BatchPacket uses,
 * so a group can span packets of either kind. toMap lists every measure, then every body, as
 * sample data tagged with the CRC flag.
 */
package com.brirotro.sdk.frame2;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.arrays.ArrayUtils2;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.protocol.AbsProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataPacket extends BasePacket implements Serializable {
    public static final String logTag = "Data_0x48";
    /**
     * Same device the base class holds; parse and toMap use this copy.
     */
    public final Device device2;
    public byte seq;
    /**
     * Stand-alone measures built from 0x6B units.
     */
    public ArrayList<EcgUnit> measures;
    public ArrayList<UnitComposer> bodys;

    public DataPacket(Device device, AbsProtocol protocol) {
        super(device, protocol);
        device2 = device;
    }

    /**
     * Maps a sample type to an interval; for the sample types other than 0x47, parse takes
     * interval / 45, rounded up, as the group's unit count, and unknown types give 5.
     */
    public final int intervalFor(byte retain) {
        int imuFrameInterval = 5;
        switch (retain & 0xFF) {
            case 0x0A: {
                imuFrameInterval = 10;
            }
            break;
            case 0x19: {
                imuFrameInterval = 25;
            }
            break;
            case 0x32: {
                imuFrameInterval = 50;
            }
            break;
            case 0x47: {
                imuFrameInterval = 250;
            }
            break;
            case 0x7D: {
                imuFrameInterval = 125;
            }
            break;
            default:
                imuFrameInterval = 5;
                break;
        }
        return imuFrameInterval;
    }

    @Override
    public void init(int dataLen, int mtu, int reservedBytes) {
        super.init(dataLen, mtu, reservedBytes);
        measures = new ArrayList<EcgUnit>();
        bodys = new ArrayList<UnitComposer>();
    }

    @Override
    public int computeLength(int capacity, int mtu, int reservedBytes) {
        // Removes the 2-byte trailer from the base size.
        return super.computeLength(capacity, mtu, reservedBytes) - 2;
    }

    public AccUnit createTypedPacket(byte type, int length, byte[] bytes) {
        AccUnit buffer = new AccUnit(type);
        buffer.parse(length, bytes);
        return buffer;
    }

    public AccOffsetUnit createRawPacket(int length, byte[] bytes) {
        AccOffsetUnit buffer = new AccOffsetUnit();
        buffer.parse(length, bytes);
        return buffer;
    }

    public EcgUnit createMeasurePacket(int length, byte[] bytes) {
        EcgUnit buffer = new EcgUnit(protocol);
        buffer.parse(length, bytes);
        return buffer;
    }

    public final String timeKey(Device device) {
        return device.getId() + "_compose_time";
    }

    @Override
    public Map<String, Object> toMap(boolean crc) {
        Map<String, Object> dataMap = new HashMap<>();
        List<Object> dataList = new ArrayList<>();
        // Measures come before bodies in the output list, whatever their order in the payload.
        for (int i = 0; i < measures.size(); i++) {
            EcgUnit measure = measures.get(i);
            measure.getDataMap().put(DataType.DataKey.crc, crc);
            dataList.add(protocol.buildSampleData(device2, measure.getDataMap()));
        }
        for (int i = 0; i < bodys.size(); i++) {
            UnitComposer body = bodys.get(i);
            body.toDataMap().put(DataType.DataKey.crc, crc);
            dataList.add(protocol.buildSampleData(device2, body.toDataMap()));
        }
        dataMap.put("data", dataList);
        return dataMap;
    }


    @Override
    public void parse(AbsProtocol protocol) {
        // Needs at least the sequence byte and the first length pair.
        if (payload.length < 4) {
            throw new RuntimeException("too short bytes, length = " + payload.length);
        }
        int offset = 0;
        seq = payload[offset++];
        int payloadLength = ByteUtils.byte2UnsignedInt(payload[offset], payload[offset + 1]);

        // The last two bytes of the frame are the trailer and are not read as units.
        int frameDataEnd = frameLength - 2;
        // unit: length (2 bytes) + that many bytes, starting with the type byte
        while (offset + 1 + payloadLength < frameDataEnd && payloadLength > 0) {
            byte typeIndex = payload[offset + 2];
            // dataBytes is the unit from its type byte on; allBytes adds the 2 length bytes and is
            // what gets stored.
            int unitLength = ByteUtils.byte2UnsignedInt(payload[offset], payload[offset + 1]);
            byte[] dataBytes = Arrays.copyOfRange(payload, offset + 2, offset + 2 + unitLength);
            byte[] allBytes = Arrays.copyOfRange(payload, offset, offset + 2 + unitLength);
            {
                if ((typeIndex & 0xff) == 0x6B) {
                    EcgUnit measure = new EcgUnit(protocol);
                    measure.parse(unitLength, dataBytes);
                    measures.add(measure);
                } else if ((typeIndex & 0xff) == 0x6C) {//header: 时间
                    // A header drops any unfinished group and starts a new one holding its own
                    // bytes; its parsed seconds become the time that later units must match.
                    clearBytes(device2);
                    EcgUnit header = createMeasurePacket(unitLength, dataBytes);
                    VivaLINKMMKV.defaultMMKV().putLong(timeKey(device2), header.timestampSeconds);
                    saveBytes(device2, allBytes);
                } else if ((typeIndex & 0xff) == 0x47) {
                    // -1 stands for no stored header time; units arriving with no open group are
                    // dropped.
                    long timestampSecond = VivaLINKMMKV.defaultMMKV().getLong(timeKey(device2), -1);
                    if (loadBytes(device2) != null && timestampSecond != -1) {
                        // Byte 5 of the unit picks the decoder: 0x06 is read as an AccOffsetUnit
                        // and closes the group below, and any other value is read as an AccUnit.
                        if ((dataBytes[5] & 0xFF) == 0x06) {
                            AccOffsetUnit accOffsetPacket = createRawPacket(unitLength, dataBytes);
                            if (accOffsetPacket.timestamp == timestampSecond) {
                                saveBytes(device2, allBytes);
                            } else {
                                LogUtils.w(logTag, String.format("type: 0x47, accOffset seconds %s not match pre header seconds %s", accOffsetPacket.timestamp,
                                        timestampSecond));
                                // A mismatch removes both keys, so later units are dropped until
                                // the next header.
                                VivaLINKMMKV.defaultMMKV().remove(timeKey(device2));
                                clearBytes(device2);
                            }
                        } else {
                            AccUnit accPacket = createTypedPacket(typeIndex, unitLength, dataBytes);
                            if (accPacket.timestamp == timestampSecond) {
                                saveBytes(device2, allBytes);
                            } else {
                                LogUtils.w(logTag, String.format("type: 0x47, acc seconds %s not match pre header seconds %s", accPacket.timestamp,
                                        timestampSecond));
                                VivaLINKMMKV.defaultMMKV().remove(timeKey(device2));
                                clearBytes(device2);
                            }
                        }
                        // Closing also needs stored bytes; after a mismatch they are gone and
                        // nothing is composed.
                        if ((dataBytes[5] & 0xFF) == 0x06 && loadBytes(device2) != null) {
                            UnitComposer body = new UnitComposer(protocol);
                            body.parse(loadBytes(device2));
                            clearBytes(device2);
                            bodys.add(body);
                        }
                    }
                } else if ((typeIndex & 0xff) == 0x0A || (typeIndex & 0xff) == 0x19 || (typeIndex & 0xff) == 0x32 ||
                        (typeIndex & 0xff) == 0x7D) {
                    long timestampSecond = VivaLINKMMKV.defaultMMKV().getLong(timeKey(device2), -1);
                    if (loadBytes(device2) != null && timestampSecond != -1) {
                        AccUnit accPacket = createTypedPacket(typeIndex, unitLength, dataBytes);
                        if (accPacket.timestamp == timestampSecond) {
                            saveBytes(device2, allBytes);
                            // Closes the group on unit interval / 45 rounded up, minus 1. For
                            // 0x32, 50 / 45 is 1 remainder 5, so there are 2 units and the group
                            // closes at 1; 0x0A and 0x19 close at 0.
                            if ((dataBytes[5] & 0xFF) == intervalFor(typeIndex) / 45 +
                                    (intervalFor(typeIndex) % 45 == 0 ? 0 : 1) - 1) {
                                UnitComposer body = new UnitComposer(protocol);
                                // The stored header and units are parsed together, then cleared.
                                body.parse(loadBytes(device2));
                                clearBytes(device2);
                                bodys.add(body);
                            }
                        } else {
                            LogUtils.w(logTag, String.format("type: %s, acc seconds %s not match pre header seconds %s", typeIndex, accPacket.timestamp,
                                    timestampSecond));
                            VivaLINKMMKV.defaultMMKV().remove(timeKey(device2));
                            clearBytes(device2);
                        }
                    }
                }
            }
            // Moves past the length pair and the unit, and stops when fewer than two bytes remain
            // before the trailer.
            offset += unitLength + 2;
            if (offset + 1 < frameDataEnd) {
                payloadLength = ByteUtils.byte2UnsignedInt(payload[offset], payload[offset + 1]);
            } else {
                break;
            }
        }

    }

    public final String bytesKey(Device device) {
        return device.getId() + "_compose_bytes";
    }

    /**
     * Appends to the bytes already stored for the device.
     */
    public final void saveBytes(Device device, byte[] bytes) {
        byte[] newData = ArrayUtils2.concatBytes(loadBytes(device), bytes);
        VivaLINKMMKV.defaultMMKV().putBytes(bytesKey(device), newData);
    }

    public final byte[] loadBytes(Device device) {
        // Null when nothing is stored; parse then treats the group as not open.
        return VivaLINKMMKV.defaultMMKV().getBytes(bytesKey(device), null);
    }

    public final void clearBytes(Device device) {
        VivaLINKMMKV.defaultMMKV().remove(bytesKey(device));
    }
}
