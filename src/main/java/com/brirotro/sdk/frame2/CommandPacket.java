/*
 * Reads a 2-byte length at the start of the reassembled payload and decodes that many following
 * bytes with an EcgUnit, whose data map toMap returns. init creates the EcgUnit, so it must run
 * before parse.
 */
package com.brirotro.sdk.frame2;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.protocol.AbsProtocol;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

public class CommandPacket extends BasePacket implements Serializable {

    public EcgUnit command;

    @Override
    public Map<String, Object> toMap(boolean crc) {
        return command.getDataMap();
    }


    @Override
    public void parse(AbsProtocol protocol) {
        int dataLen = ByteUtils.byte2UnsignedInt(payload[0], payload[1]);
        command.parse(dataLen, Arrays.copyOfRange(payload, 2, 2 + dataLen));
    }

    public CommandPacket(Device device, AbsProtocol protocol) {
        super(device, protocol);
    }

    @Override
    public void init(int dataLen, int mtu, int reservedBytes) {
        super.init(dataLen, mtu, reservedBytes);
        command = new EcgUnit(protocol);
    }

}
