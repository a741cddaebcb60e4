/*
 * Converts between a raw payload and a single string field: decoding reads every payload byte as
 * text from offset 0, and encoding writes the string at offset 0 of a 16-byte little-endian
 * buffer.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareBlVersion extends Parameter {
    public static final int ID = 49;

    private String firmvareVersionBL;

    public static FirmwareBlVersion fromPayload (byte[] payload) {
        FirmwareBlVersion firmwareBlVersion = new FirmwareBlVersion();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        firmwareBlVersion.firmvareVersionBL = stringFromPayload(payloadBB, 0, payload.length);
        return firmwareBlVersion;
    }

    public final String getFirmvareVersionBL() { return firmvareVersionBL; }

    public final void setFirmvareVersionBL(String firmvareVersionBL) { this.firmvareVersionBL = firmvareVersionBL; }

    @Override
    public byte[] toPayload() {
        // The returned array is the buffer's whole backing array, so it is always 16 bytes long
        // and unwritten bytes stay zero.
        ByteBuffer payloadBB = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        stringToPayload(payloadBB, 0, firmvareVersionBL);
        return payloadBB.array();
    }
}
