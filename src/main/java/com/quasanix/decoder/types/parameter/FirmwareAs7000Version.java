/*
 * Wraps one text value carried as a parameter payload: fromPayload builds an instance by reading
 * the whole byte array as a string, and toPayload writes the held string into a fixed 100-byte
 * little-endian buffer.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareAs7000Version extends Parameter {
    public static final int ID = 8;

    private String firmvareVersionAS700;

    public static FirmwareAs7000Version fromPayload (byte[] payload) {
        FirmwareAs7000Version firmwareAs7000Version = new FirmwareAs7000Version();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // The read spans the full payload length starting at offset 0, so no length prefix is
        // expected.
        firmwareAs7000Version.firmvareVersionAS700 = stringFromPayload(payloadBB, 0, payload.length);
        return firmwareAs7000Version;
    }

    public final String getFirmvareVersionAS700() { return firmvareVersionAS700; }

    public final void setFirmvareVersionAS700(String firmvareVersionAS700) { this.firmvareVersionAS700 = firmvareVersionAS700; }

    @Override
    public byte[] toPayload() {
        ByteBuffer payloadBB = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        stringToPayload(payloadBB, 0, firmvareVersionAS700);
        return payloadBB.array();
    }
}
