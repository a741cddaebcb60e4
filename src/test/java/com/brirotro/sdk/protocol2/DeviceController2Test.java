/*
 * Starts a handshake on DeviceController2, takes the first frame passed to the send callback and
 * recomputes its checksum. The checksum is the byte sum from index 2 up to the byte before the
 * last, with a doubled 0xAA counted once, truncated to a byte and compared with the last byte.
 */
package com.brirotro.sdk.protocol2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DeviceController2Test {

    @Test
    public void theHandshakeChecksumSumsTheBytesAfterHeaderAndLength() {
        DeviceController2 controller = new DeviceController2();
        List<byte[]> sent = new ArrayList<>();
        controller.startHandshake(sent::add);
        controller.stopRequested = true;

        byte[] frame = sent.get(0);
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i];
            // a doubled 0xAA stands for one byte
            if (frame[i] == (byte) 0xAA) i++;
        }
        assertEquals((byte) sum, frame[frame.length - 1]);
    }
}
