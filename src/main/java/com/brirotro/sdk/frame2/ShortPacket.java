/*
 * Holds a single UnitComposer body decoded from the reassembled payload. init creates the body,
 * parse fills it from the bytes after a 2-byte length field, and toMap returns its data map.
 */
package com.brirotro.sdk.frame2;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.protocol.AbsProtocol;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

public class ShortPacket extends BasePacket implements Serializable {

    public UnitComposer body;

    @Override
    public int computeLength(int capacity, int mtu, int reservedBytes) {
        // Dropping reservedBytes leaves frameLength as capacity plus the 2-byte trailer.
        return super.computeLength(capacity, mtu, reservedBytes) - reservedBytes;
    }

    @Override
    public Map<String, Object> toMap(boolean crc) {
        return body.toDataMap();
    }


    @Override
    public void parse(AbsProtocol protocol) {
        int dataLen = ByteUtils.byte2UnsignedInt(payload[0], payload[1]);
        // The copy runs from index 2 up to, but not including, index dataLen: a length of 10
        // passes bytes 2 to 9.
        body.parse(Arrays.copyOfRange(payload, 2, dataLen));
    }


    public ShortPacket(Device device, AbsProtocol protocol) {
        super(device, protocol);
    }

    @Override
    public void init(int dataLen, int mtu, int reservedBytes) {
        super.init(dataLen, mtu, reservedBytes);
        body = new UnitComposer(protocol);
    }
}
