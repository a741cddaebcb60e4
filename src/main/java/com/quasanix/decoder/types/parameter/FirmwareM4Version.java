/*
 * A string-valued parameter: the static factory decodes the entire payload as text, and the
 * instance method encodes the current string back into a 100-byte little-endian array.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareM4Version extends Parameter {
    public static final int ID = 6;

    private String firmvareVersionM4;

    public static FirmwareM4Version fromPayload (byte[] payload) {
        FirmwareM4Version firmwareM4Version = new FirmwareM4Version();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Passing payload.length as the count makes the decoded string cover every byte received
        // from offset 0.
        firmwareM4Version.firmvareVersionM4 = stringFromPayload(payloadBB, 0, payload.length);
        return firmwareM4Version;
    }

    public final String getFirmvareVersionM4() { return firmvareVersionM4; }

    public final void setFirmvareVersionM4(String firmvareVersionM4) { this.firmvareVersionM4 = firmvareVersionM4; }

    @Override
    public byte[] toPayload() {
        ByteBuffer payloadBB = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        stringToPayload(payloadBB, 0, firmvareVersionM4);
        return payloadBB.array();
    }
}
