/*
 * Decodes a length-prefixed serial number: a type byte, a one-byte length, then that many bytes
 * turned into a string by ByteConversions.decodeUtf8.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.codec.ByteConversions;

import java.nio.ByteBuffer;

public class DeviceSn extends BaseRecord {
    public String deviceSn;

    public DeviceSn(byte[] content) {
        data = content;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        type = unsignedByte(byteBuffer.get());
        // The length ranges 0-255; 0 leaves deviceSn null, and a length larger than the bytes left
        // makes ByteBuffer.get throw BufferUnderflowException.
        int length = unsignedByte(byteBuffer.get());

        if (length > 0) {
            byte[] sn = new byte[length];
            byteBuffer.get(sn, 0, sn.length);

            deviceSn = ByteConversions.decodeUtf8(sn);
        }
    }

    @Override
    public String toString() {
        return "AHBpmDeviceSn{" +
                "deviceSn='" + deviceSn + '\'' +
                '}';
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getDeviceSn() {
        return deviceSn;
    }
}
