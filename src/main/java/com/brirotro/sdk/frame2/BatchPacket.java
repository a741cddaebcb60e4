/*
 * Decodes a reassembled batch payload: a sequence byte, then length-prefixed units whose first
 * data byte is a type. Units are grouped into UnitComposer bodies in two ways: a 0x6B unit closed
 * by a following 0x70 unit, or a 0x6C header followed by sample units that share its timestamp.
 * Header time and accumulated unit bytes live in the default key-value store under per-device
 * keys, so a group may span several packets. DataPacket uses the same key strings, so the two
 * share that state for a device.
 */
package com.brirotro.sdk.frame2;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.fields.ProtocolValue;
import com.brirotro.sdk.arrays.ArrayUtils2;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.protocol.FrameDataStore;
import com.brirotro.sdk.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchPacket extends BasePacket implements Serializable {

    public static final String logTag = "Data_0x50";

    /**
     * Finished groups, filled by parse and read by toMap.
     */
    public ArrayList<UnitComposer> bodys;

    public byte seq;

    public BatchPacket(Device device, AbsProtocol protocol) {
        super(device, protocol);
    }

    /**
     * Maps a sample type byte to an interval; parse divides this by 45, rounding up, to get the
     * number of units in a group, and unknown types give 5.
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
        bodys = new ArrayList<UnitComposer>();
    }

    @Override
    public int computeLength(int capacity, int mtu, int reservedBytes) {
        // Removes the base 2-byte trailer, so frameLength becomes capacity plus reservedBytes.
        return super.computeLength(capacity, mtu, reservedBytes) - 2;
    }

    /**
     * Reads a timestamp from the four bytes after the type byte of a unit's data.
     */
    public final long timeOf(byte[] bytes) {
        return TimeUtils.bytes2Time(bytes[1], bytes[2], bytes[3], bytes[4]);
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

    /**
     * Store key for the latest header timestamp of this device.
     */
    public final String timeKey(Device device) {
        return device.getId() + "_compose_time";
    }

    @Override
    public Map<String, Object> toMap(boolean crc) {
        Map<String, Object> dataMap = new HashMap<>();
        List<Object> dataList = new ArrayList<>();
        for (int i = 0; i < bodys.size(); i++) {
            UnitComposer unitComposer = bodys.get(i);
            Map<String, Object> sampleMap = unitComposer.toDataMap();
            sampleMap.put(DataType.DataKey.crc, crc);
            // The same crc flag goes into every sample of the frame.
            dataList.add(protocol.buildSampleData(device, sampleMap));
        }
        dataMap.put("data", dataList);
        return dataMap;
    }


    @Override
    public void parse(AbsProtocol protocol) {
        // At least the sequence byte and the first length pair must be present.
        if (payload.length < 4) {
            throw new RuntimeException("too short bytes, length = " + payload.length);
        }
        int offset = 0;
        seq = payload[offset++];
        // offset is now 1, so this is the length of the first unit.
        int payloadLength = ByteUtils.byte2UnsignedInt(payload[offset], payload[offset + 1]);

        // Units are read only up to the 2-byte trailer at the end of the frame.
        int frameDataEnd = frameLength - 2;
        UnitComposer measure = null;
        // unit: length (2 bytes) + that many bytes, starting with the type byte
        while (offset + 1 + payloadLength < frameDataEnd && payloadLength > 0) {
            // At offset sit two length bytes, then unitLength bytes starting with the type.
            // dataBytes leaves out the length pair and allBytes keeps it for storing. The loop
            // stops on a zero length or when a unit would reach the trailer.
            byte typeIndex = payload[offset + 2];
            int unitLength = ByteUtils.byte2UnsignedInt(payload[offset], payload[offset + 1]);
            byte[] dataBytes = Arrays.copyOfRange(payload, offset + 2, offset + 2 + unitLength);
            byte[] allBytes = Arrays.copyOfRange(payload, offset, offset + 2 + unitLength);
            {
                if ((typeIndex & 0xff) == 0x6B) {
                    // A 0x6B unit opens a group that stays pending until a 0x70 unit supplies its
                    // info.
                    measure = new UnitComposer(protocol);
                    measure.parse(allBytes);
                } else if ((typeIndex & 0xff) == 0x6C) {//header: 时间
                    // A header discards any unfinished group, pending or stored, and starts a new
                    // stored group with its own bytes and time.
                    clearBytes(device);
                    measure = null;
                    VivaLINKMMKV.defaultMMKV().putLong(timeKey(device), timeOf(dataBytes));
                    saveBytes(device, allBytes);
                } else if ((typeIndex & 0xff) == 0x70) {
                    // With no pending 0x6B group, the 0x70 unit joins the stored group instead.
                    if (measure == null) {
                        saveBytes(device, allBytes);
                    } else {
                        // The nine bytes after the type byte are decoded as the pending group's
                        // unit info, and the group is then finished.
                        byte[] merged = FrameDataStore.mergeSlice(new byte[0], dataBytes, 1, 9);
                        ProtocolValue range = (ProtocolValue) protocol.decodeField(
                                FrameField.UNIT_INFO, merged);
                        measure.unitInfo = range;
                        bodys.add(measure);
                        measure = null;
                    }
                } else if ((typeIndex & 0xff) == 0x0A || (typeIndex & 0xff) == 0x19 ||
                        (typeIndex & 0xff) == 0x32 || (typeIndex & 0xff) == 0x7D || ((typeIndex & 0xff) == 0x47)) {
                    // -1 means no header time is stored; a unit arriving without both a header
                    // time and stored bytes is dropped.
                    long timestampSecond = VivaLINKMMKV.defaultMMKV().getLong(timeKey(device), -1);
                    int uintSeq = dataBytes[5] & 0xFF;
                    long unitTimestampSecond = timeOf(dataBytes);
                    if (loadBytes(device) != null && timestampSecond != -1) {
                        if (unitTimestampSecond == timestampSecond) {
                            saveBytes(device, allBytes);
                            // A group holds 7 units for 0x47 and interval / 45 rounded up for the
                            // rest. For 0x7D, 125 / 45 is 2 remainder 35, so 3 units and the group
                            // closes on unit seq 2; for 0x47 it closes on seq 6.
                            int dataCount = ((typeIndex & 0xff) == 0x47) ? 7 : (intervalFor(typeIndex) / 45 + (intervalFor(typeIndex) %
                                    45 == 0 ? 0 : 1));
                            if (uintSeq == dataCount - 1) {
                                UnitComposer body = new UnitComposer(protocol);
                                // The whole stored group, header included, is parsed and then
                                // cleared so the next header starts fresh.
                                body.parse(loadBytes(device));
                                clearBytes(device);
                                bodys.add(body);
                            }
                        } else {
                            LogUtils.w(logTag, String.format("type: %s, acc seconds %s not match pre header seconds %s", typeIndex,
                                    unitTimestampSecond, timestampSecond));
                            // On a time mismatch both keys are removed, so later sample units are
                            // dropped until a new header arrives.
                            VivaLINKMMKV.defaultMMKV().remove(timeKey(device));
                            clearBytes(device);
                        }
                    }
                }
            }
            // Skips the length pair and the unit; the next length is read only while both of its
            // bytes lie before the trailer.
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
     * Appends to whatever bytes are already stored for the device.
     */
    public final void saveBytes(Device device, byte[] bytes) {
        byte[] newData = ArrayUtils2.concatBytes(loadBytes(device), bytes);
        VivaLINKMMKV.defaultMMKV().putBytes(bytesKey(device), newData);
    }

    public final byte[] loadBytes(Device device) {
        // Returns null when nothing is stored, which parse treats as no open group.
        return VivaLINKMMKV.defaultMMKV().getBytes(bytesKey(device), null);
    }

    public final void clearBytes(Device device) {
        VivaLINKMMKV.defaultMMKV().remove(bytesKey(device));
    }
}
