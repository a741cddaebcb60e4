/*
 * Exercises BleDevManager with a data thread whose onData collects every outgoing byte array in
 * written and wakes waiters, so tests can read what would go to the device. Device frames built by
 * frame() are pushed into getFrameDispatcher().onBytesReceived(), and the tests observe listeners,
 * the connected flag and later writes. The cases cover a throwing onData, single and continuous
 * body-temperature measurement, the device task's request, reply and two-second failure, and the
 * test-paper timeout.
 */
package com.brirotro.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.device.TestPaperTimerTask;
import com.brirotro.sdk.entity.DeviceOption;
import com.brirotro.sdk.listener.EventListener;
import com.brirotro.sdk.listener.RawBodyTempListener;
import com.brirotro.sdk.model.ParsedPacket;
import com.brirotro.sdk.protocol3.Checksum;
import com.zendatro.whealthService.task.BodyTempReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleDevManagerTest {

    private BleDevManager manager;
    /**
     * Guarded by its own monitor, because the data thread adds to it while the test thread waits
     * on it.
     */
    private final List<byte[]> written = new ArrayList<>();

    @Before
    public void setUp() {
        manager = new BleDevManager();
        manager.init(RuntimeEnvironment.getApplication(), null);
        // Each test starts with this collector. The first test replaces it with a second
        // startDataThread call.
        manager.startDataThread(new BleDevManager.DataQueueThread() {
            @Override
            public void onData(byte[] data) {
                synchronized (written) {
                    written.add(data);
                    written.notifyAll();
                }
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the data thread so it doesn't run on into the next test.
        manager.stopDataThread();
    }

    /** An incoming frame: 2, length (LE), 4, command, header XOR, payload, CRC-16 (LE), 0xFF. */
    public static byte[] frame(int command, byte[] payload) {
        // Nine bytes wrap the payload: six header bytes, two CRC bytes and the 0xFF end. An 8-byte
        // payload gives 17 bytes, with the CRC at 14-15 and 0xFF at 16.
        byte[] frame = new byte[payload.length + 9];
        frame[0] = 2;
        // Only the low byte of the length is filled and byte 2 stays 0, so payloads here must stay
        // under 256 bytes.
        frame[1] = (byte) payload.length;
        frame[3] = 4;
        frame[4] = (byte) command;
        // The header check is taken with a count of 5 before the payload is copied in. For the
        // outgoing start command checked below, 1^1^0^4^2 = 6, the XOR of bytes 0-4.
        frame[5] = (byte) Checksum.xorChecksum(frame, 5);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        // The CRC-16 covers everything before it, header and payload, with initial value 0, and is
        // stored low byte first.
        int crc = Checksum.crc16(frame, payload.length + 6, 0);
        frame[payload.length + 6] = (byte) crc;
        frame[payload.length + 7] = (byte) (crc >> 8);
        frame[payload.length + 8] = -1;
        return frame;
    }

    /**
     * Each value is stored low byte first: 15433 = 0x3C49 becomes 0x49, 0x3C.
     */
    public static byte[] le16(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    /**
     * Waits up to 3 s for at least count writes, waking every 100 ms to check the deadline.
     * Returns the count-th array, or null on timeout so the caller's assertion fails instead of
     * hanging.
     */
    private byte[] awaitWritten(int count) throws InterruptedException {
        synchronized (written) {
            long end = System.currentTimeMillis() + 3000;
            while (written.size() < count && System.currentTimeMillis() < end) {
                written.wait(100);
            }
            return written.size() < count ? null : written.get(count - 1);
        }
    }

    @Test
    public void anItemWhoseOnDataThrowsIsDroppedAndTheNextStillArrives() throws Exception {
        manager.startDataThread(new BleDevManager.DataQueueThread() {
            @Override
            public void onData(byte[] data) {
                // An empty array makes this collector throw, standing in for a malformed item.
                if (data.length == 0) throw new IllegalArgumentException("malformed");
                synchronized (written) {
                    written.add(data);
                    written.notifyAll();
                }
            }
        });
        manager.writeBytes(new byte[0]);
        manager.writeBytes(new byte[]{7});
        // The throwing empty item left no entry, and the next item still arrived as the first, so
        // one failure doesn't stop the queue.
        assertArrayEquals(new byte[]{7}, awaitWritten(1));
    }

    @Test
    public void bodyTemperatureMeasurementSendsItsStartAndReportsTheMedianOfThreeFrames() throws Exception {
        BodyTempReader reader = manager.getTask();
        double[] result = {0};
        reader.setDataListener(temperature -> result[0] = temperature);
        // Enabling the reader marks the manager connected and queues the start command.
        reader.enable();
        assertTrue(manager.isConnected());
        byte[] start = awaitWritten(1);
        // The start command follows frame()'s layout but with 1 in byte 0. It has length 1,
        // command 2, header check 6 and a single payload byte 0, then the CRC and 0xFF at byte 9.
        assertArrayEquals(new byte[]{1, 1, 0, 4, 2, 6, 0}, java.util.Arrays.copyOf(start, 7));
        assertEquals(-1, start[9]);

        // raw counts of 0.02 K: 15433 is 35.51 °C at the body, 14908 is 25.01 °C around it
        for (int i = 0; i < 3; i++) {
            // -126 is command 0x82. After the third frame the median is reported and the
            // measurement ends, which clears isConnected.
            manager.getFrameDispatcher().onBytesReceived(frame(-126, le16(15433, 14908, 15433, 14908)));
        }
        assertEquals(37.5, result[0], 1e-9);
        assertFalse(manager.isConnected());

        // a frame whose CRC does not match reaches no handler
        byte[] broken = frame(-126, le16(15500, 14908, 15500, 14908));
        // length-2 is the CRC's high byte, since the last byte is the 0xFF end. Flipping one bit
        // there makes all three frames fail, and the result stays 37.5.
        broken[broken.length - 2] ^= 1;
        reader.enable();
        for (int i = 0; i < 3; i++) {
            manager.getFrameDispatcher().onBytesReceived(broken);
        }
        assertEquals(37.5, result[0], 1e-9);

        // one warmer sample among the four kept does not move the median
        result[0] = 0;
        reader.enable();
        for (int i = 0; i < 2; i++) {
            manager.getFrameDispatcher().onBytesReceived(frame(-126, le16(15433, 14908, 15433, 14908)));
        }
        manager.getFrameDispatcher().onBytesReceived(frame(-126, le16(15433, 14908, 15600, 14908)));
        assertEquals(37.5, result[0], 1e-9);
    }

    @Test
    public void continuousBodyTemperatureGivesRawPairsAndRestartsUntilDisabled() throws Exception {
        BodyTempReader reader = manager.getTask();
        List<float[]> pairs = new ArrayList<>();
        reader.setDataListener((RawBodyTempListener) new RawBodyTempListener() {
            @Override
            public void onTemperature(float tempET, float tempBT) {
                pairs.add(new float[]{tempET, tempBT});
            }

            @Override
            public void onBodyTemperature(double temperature) {
            }
        });
        // DeviceOption(201, true) selects continuous mode. Its start command carries 2 in payload
        // byte 6, where the single measurement sends 0.
        reader.enable(new DeviceOption(201, true));
        assertEquals(2, awaitWritten(1)[6]);

        manager.getFrameDispatcher().onBytesReceived(frame(-126, le16(15433, 14908)));
        assertEquals(1, pairs.size());
        // The listener's first argument gets 25.01, from the frame's second count, and its second
        // gets 35.51, from the first count.
        assertEquals(25.01f, pairs.get(0)[0], 0.001f);
        assertEquals(35.51f, pairs.get(0)[1], 0.001f);
        // Each frame in continuous mode brings a new start command, here the second write.
        assertEquals(2, awaitWritten(2)[6]);

        reader.disable();
        manager.getFrameDispatcher().onBytesReceived(frame(-126, le16(15433, 14908)));
        // A frame arriving after disable is still reported as a pair.
        assertEquals(2, pairs.size());
        Thread.sleep(500);
        // The 500 ms pause lets the data thread drain, and no third start is written once the
        // reader is disabled.
        assertEquals(2, written.size());
    }

    @Test
    public void deviceTaskRequestsAReplyAndSplitsItsFiftyNineBytes() throws Exception {
        List<ParsedPacket> packets = new ArrayList<>();
        int[] failed = {0};
        manager.getDataHandler().setListener(new EventListener() {
            @Override
            public void onPacket(ParsedPacket packet) {
                packets.add(packet);
            }

            @Override
            public void onSendFailed() {
                failed[0]++;
            }
        });
        manager.getDataHandler().sendRequest();
        byte[] request = awaitWritten(1);
        // The request carries command 14 in byte 4 and 0x8E in payload byte 6, the same code as
        // the -114 reply frames below.
        assertEquals(14, request[4]);
        assertEquals((byte) 0x8e, request[6]);

        byte[] reply = "HD1202612160812345678AB0000987654321098765432109876543210".concat("XY")
                .getBytes(StandardCharsets.UTF_8);
        assertEquals(59, reply.length);
        // 59 bytes go out in 11-byte frames: five full ones and a last one of 4 bytes (55-58). The
        // packet appears only after the last one.
        for (int from = 0; from < reply.length; from += 11) {
            manager.getFrameDispatcher().onBytesReceived(
                    frame(-114, java.util.Arrays.copyOfRange(reply, from, Math.min(from + 11, reply.length))));
        }
        assertEquals(1, packets.size());
        assertEquals("HD", packets.get(0).header);
        assertEquals("1", packets.get(0).commandId);
        assertEquals("20261216", packets.get(0).date);
        assertEquals("08123456", packets.get(0).deviceId);
        // The reply splits as "HD", "1", "20261216", "08123456", "78". The bytes after those
        // fields don't reach these fields.
        assertEquals("78", packets.get(0).data);
        // Sleeping past the two-second timer shows that an answered request is never reported
        // failed.
        Thread.sleep(2300);
        assertEquals(0, failed[0]);

        // a request left unanswered is reported failed after two seconds
        manager.getDataHandler().sendRequest();
        Thread.sleep(2300);
        assertEquals(1, failed[0]);
    }

    @Test
    public void testPaperTimeoutEndsTheMeasurement() {
        // Enabling the test-paper task marks the manager connected.
        manager.getTestPaperTask().enable();
        assertTrue(manager.isConnected());
        // The timer task is built and run directly with its task field set by hand, so no real
        // timer is involved. What it posts to the main looper runs on idleMainLooper and ends the
        // measurement.
        TestPaperTimerTask timeout = new TestPaperTimerTask();
        timeout.task = manager.getTestPaperTask();
        timeout.run();
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isConnected());
    }
}
