package com.brirotro.sdk.data;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Request frames of the protocol that protocol2.PacketParser reads: 0xAA, a length byte (8: itself
 * and the seven body bytes), the command id, six argument bytes, then the checksum, the sum of the
 * length and body bytes modulo 256. A 0xAA in the body is sent twice. A request asks for the reply
 * of the same id (0x28 status and battery, 0x29 device info, 0x2A firmware version, 0x2B records);
 * 0x2E, the id after the transfer replies, ends a transfer.
 */
public class Commands {

    /** Records that arrived with a bad checksum, to be requested again. */
    public static List<RecordKey> sampleQueue = new ArrayList<>();

    public static final byte[] CMD_STATUS = frame(0x28);
    public static final byte[] CMD_INFO = frame(0x29);
    public static final byte[] CMD_FIRMWARE = frame(0x2A);
    public static final byte[] CMD_DATA = frame(0x2B);
    public static final byte[] CMD_STOP = frame(0x2E);

    /** Asks again for the record named by the four bytes that followed its command id. */
    public static byte[] buildSampleCommand(int first, int second, int third, int fourth) {
        return frame(0x2B, first, second, third, fourth);
    }

    static byte[] frame(int command, int... args) {
        int[] body = new int[7];
        body[0] = command & 0xFF;
        for (int i = 0; i < args.length; i++) {
            body[i + 1] = args[i] & 0xFF;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(8);
        int sum = 8;
        for (int b : body) {
            out.write(b);
            if (b == 0xAA) {
                out.write(b);
            }
            sum += b;
        }
        out.write(sum % 256);
        return out.toByteArray();
    }
}
