/*
 * Holds one string parsed from, and serialized back to, a parameter payload; fromPayload and
 * toPayload are the only paths that touch the byte form.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareBleVersion extends Parameter {
    public static final int ID = 11;

    private String firmvareVersionBLE;

    public static FirmwareBleVersion fromPayload (byte[] payload) {
        FirmwareBleVersion firmwareBleVersion = new FirmwareBleVersion();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        firmwareBleVersion.firmvareVersionBLE = stringFromPayload(payloadBB, 0, payload.length);
        return firmwareBleVersion;
    }

    public final String getFirmvareVersionBLE() { return firmvareVersionBLE; }

    public final void setFirmvareVersionBLE(String firmvareVersionBLE) { this.firmvareVersionBLE = firmvareVersionBLE; }

    @Override
    public byte[] toPayload() {
        // Encoding always yields a 100-byte array regardless of string length, since the whole
        // backing array of the allocated buffer is returned.
        ByteBuffer payloadBB = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        stringToPayload(payloadBB, 0, firmvareVersionBLE);
        return payloadBB.array();
    }
}
