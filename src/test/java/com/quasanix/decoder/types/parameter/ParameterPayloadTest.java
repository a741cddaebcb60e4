/*
 * Checks the byte decoding of parameter payloads: a communication version, a battery status read
 * and written back, and a gap record request encoded and decoded again. Only byte arrays are
 * involved, so plain JUnit runs it without Robolectric.
 */
package com.quasanix.decoder.types.parameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParameterPayloadTest {

    @Test
    public void communicationVersionGivesTheStreamVersionTheDecoderUses() {
        // Read as 16-bit pairs low byte first: the second pair (3, 0) gives stream version 3 and
        // the last pair (0xFF, 0xFF) gives 65535, not -1.
        CommunicationVersion v = CommunicationVersion.fromPayload(new byte[]{1, 0, 3, 0, 2, 0, (byte) 0xFF, (byte) 0xFF});
        assertEquals(3, v.getStreamVersion());
        // 16-bit fields read unsigned
        assertEquals(0xFFFF, v.getFotaVersion());
    }

    @Test
    public void batteryStatusBitsAndGapRequestsRoundTrip() {
        // The first byte gives capacity 80; in the status byte 0x02 means on the charger but not
        // charging, and toPayload yields the same four bytes.
        BatteryInformation battery = BatteryInformation.fromPayload(new byte[]{80, 5, 37, 0x02});
        assertEquals(80, battery.getCapacity());
        assertFalse(battery.getIsCharging());
        assertTrue(battery.getIsOnCharger());
        assertArrayEquals(new byte[]{80, 5, 37, 0x02}, battery.toPayload());

        GapRecordRequest request = new GapRecordRequest();
        request.setStreamType((byte) 2);
        // 0xF0000001 exceeds Integer.MAX_VALUE, so a signed 32-bit read would turn it negative.
        request.setEndCounter(0xF0000001L);
        request.setLength(900);
        GapRecordRequest back = GapRecordRequest.fromPayload(request.toPayload());
        assertEquals(2, back.getStreamType());
        // 32-bit counters read unsigned
        assertEquals(0xF0000001L, back.getEndCounter());
        assertEquals(900, back.getLength());
    }
}
