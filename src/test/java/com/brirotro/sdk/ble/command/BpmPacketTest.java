/*
 * Parses blood-pressure frames with BpmPacket and frames a time-sync ConfigSetting, checking both
 * against the CRC-8 from DeviceTypes.computeCrc. bpmFrame wraps a payload as 0xD0, 0x01, payload
 * length, payload and a CRC over everything before it.
 */
package com.brirotro.sdk.ble.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.bluetooth3.CurrentTime;
import com.brirotro.sdk.protocol4.ConfigSetting;
import com.brirotro.sdk.protocol4.ConfigType;
import com.brirotro.sdk.protocol4.ErrorData;
import com.brirotro.sdk.protocol4.MeasurementData;

import java.util.Arrays;

import org.junit.Test;

public class BpmPacketTest {

    /** A 0xD0 frame: receiver code, payload length, payload, CRC-8 of the frame so far. */
    private static byte[] bpmFrame(int... payload) {
        // Four bytes wrap the payload, three before it and the CRC after it.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xD0;
        frame[1] = 0x01;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte) payload[i];
        frame[frame.length - 1] = (byte) DeviceTypes.computeCrc(frame, frame.length - 1);
        return frame;
    }

    @Test
    public void aMeasurementFrameGivesTheReading() {
        // 120/80 mmHg, pulse 72, user 3 with irregular pulse, taken 2024-01-02 03:04:05
        BpmPacket packet = new BpmPacket(bpmFrame(0xCC, 120, 80, 72, 0x31, 0x07, 0xE8, 1, 2, 3, 4, 5));

        MeasurementData reading = (MeasurementData) packet.getData();
        assertEquals(120, reading.getSystolic());
        assertEquals(80, reading.getDiastolic());
        assertEquals(72, reading.getPulse());
        assertTrue(reading.isIrregularPulse());
        assertEquals(3, reading.getUserNumber());
        // The timestamp is in epoch seconds from CurrentTime.toEpochSecondsFull, and name is the
        // same time formatted as yyyy-MM-dd HH:mm:ss.
        assertEquals(CurrentTime.toEpochSecondsFull(2024, 1, 2, 3, 4, 5), reading.timestamp);
        assertEquals("2024-01-02 03:04:05", reading.name);
    }

    @Test
    public void aMeasurementWithoutDiastolicAndPulseIsAnError() {
        // The same layout with diastolic and pulse both 0 yields ErrorData instead of a
        // MeasurementData.
        BpmPacket packet = new BpmPacket(bpmFrame(0xCC, 3, 0, 0, 0, 0x07, 0xE8, 1, 2, 3, 4, 5));
        assertTrue(packet.getData() instanceof ErrorData);
    }

    @Test
    public void aTimeSyncSettingIsFramedWithItsCommandAndChecksum() {
        byte[] frame = new ConfigSetting(ConfigType.TimeSync).getBytes();

        // 0xBE 0xB0, length, 0xB1 and the seven time bytes, CRC
        assertEquals(12, frame.length);
        assertArrayEquals(new byte[]{(byte) 0xBE, (byte) 0xB0, 8, (byte) 0xB1}, Arrays.copyOf(frame, 4));
        // The last byte is the CRC of all bytes before it, compared as unsigned.
        assertEquals(DeviceTypes.computeCrc(frame, frame.length - 1), frame[frame.length - 1] & 0xFF);
        // Running the CRC over the whole frame, its own CRC byte included, gives 0, so a receiver
        // can check a frame in one pass.
        assertEquals(0, DeviceTypes.computeCrc(frame, frame.length));
    }
}
