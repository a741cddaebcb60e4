/*
 * Reads one length-prefixed unit from the start of the reassembled payload into a UnitComposer,
 * and toMap returns a copy of its data map. config stays null until parse runs, so toMap needs
 * parse first.
 */
package com.brirotro.sdk.frame2;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.protocol.AbsProtocol;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ConfigPacket extends BasePacket implements Serializable {
    public static final String logTag = "Data_0x48";

    public ConfigPacket(Device device, AbsProtocol protocol) {
        super(device, protocol);
    }

    public AccUnit createTypedPacket(byte type, int length, byte[] bytes) {
        AccUnit buffer = new AccUnit(type);
        buffer.parse(length, bytes);
        return buffer;
    }

    public EcgUnit createMeasurePacket(int length, byte[] bytes) {
        EcgUnit buffer = new EcgUnit(protocol);
        buffer.parse(length, bytes);
        return buffer;
    }
    
    public UnitComposer config;

    @Override
    public Map<String, Object> toMap(boolean crc) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.putAll(config.toDataMap());
        return dataMap;
    }


    public AccOffsetUnit createRawPacket(int length, byte[] bytes) {
        AccOffsetUnit buffer = new AccOffsetUnit();
        buffer.parse(length, bytes);
        return buffer;
    }

    @Override
    public void parse(AbsProtocol protocol) {
        // Requires the length pair plus at least two more bytes.
        if (payload.length < 4) {
            throw new RuntimeException("too short bytes, length = " + payload.length);
        }
        int offset = 0;
        // Java evaluates arguments left to right, so this reads payload[0] and payload[1] and
        // leaves offset at 2, where the unit data begins.
        int unitLength = ByteUtils.byte2UnsignedInt(payload[offset++], payload[offset++]);
        config = new UnitComposer(protocol);
        config.parse(Arrays.copyOfRange(payload, offset, offset + unitLength));
    }


}
