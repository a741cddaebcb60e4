/*
 * Converts a single text value between its payload bytes and a string field; decoding consumes the
 * entire payload from offset 0 and encoding places the string at offset 0 of a 100-byte
 * little-endian buffer.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HwVersion extends Parameter {
    public static final int ID = 9;

    private String hardweareVersion;

    public static HwVersion fromPayload (byte[] payload) {
        HwVersion hwVersion = new HwVersion();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        hwVersion.hardweareVersion = stringFromPayload(payloadBB, 0, payload.length);
        return hwVersion;
    }

    public final String getHardweareVersion() { return hardweareVersion; }

    public final void setHardweareVersion(String hardweareVersion) { this.hardweareVersion = hardweareVersion; }

    @Override
    public byte[] toPayload() {
        // The result is always 100 bytes, the full backing array of this buffer.
        ByteBuffer payloadBB = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        stringToPayload(payloadBB, 0, hardweareVersion);
        return payloadBB.array();
    }
}
