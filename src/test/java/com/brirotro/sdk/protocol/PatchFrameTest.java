/*
 * Feeds hand-built 20-byte frames to the protocols that a ProtocolManager picks by header byte,
 * and checks the samples and error codes they pass to a SampleCallback. A 0x36 packet comes as
 * frames indexed 0 to 30: time, lead, RR interval and motion sit in frame 0, ECG in frames 1 to 28
 * and heart rate in frame 29. A 0x47 packet carries a length-prefixed payload spread over
 * consecutive frames. Each test gets a fresh collector and manager, and the after-method
 * unregisters the Bluetooth receiver that client initialization registered. The last test checks
 * the field parser registry.
 */
package com.brirotro.sdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.error2.SdkException;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType.DataKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatchFrameTest {

    /** Keeps what the protocols hand on, as the data parser would. */
    static class Samples implements SampleCallback {
        /**
         * Holds samples in arrival order; errors keeps only the codes.
         */
        final List<SampleData> samples = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();

        @Override public void onStart() { }
        @Override public boolean onSamples(SampleData... data) {
            for (SampleData sample : data) {
                samples.add(sample);
            }
            return true;
        }
        @Override public void onError(int code, String msg) { errors.add(code); }
    }

    final Device patch = new Device("AA:BB:CC:DD:EE:02", "ECGRec_202/C000002", -50);
    Samples received;
    ProtocolManager protocols;

    @Before
    public void setUp() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        // read from the patch's device information once connected
        DeviceInfoUtils.setAccSamplingAccuracy(patch, 8);
        received = new Samples();
        protocols = new ProtocolManager(patch, received);
    }

    @After
    public void unregisterTheAojReceiver() {
        // VitalClient.init registered the AOJ device manager's Bluetooth receiver
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    /** Frame index of a 0x36 packet: header byte, index, then the fields of that frame. */
    static byte[] frame(int index) {
        // Only the listed bytes are set and the rest stay zero, so frame 30 carries nothing but
        // its header and index.
        byte[] f = new byte[20];
        f[0] = 0x36;
        f[1] = (byte) index;
        if (index == 0) {
            f[5] = 100;               // time 100 s
            f[6] = 0x01;              // lead on, no activity
            f[7] = 0x03;              // first RR interval 0x0320 = 800 ms
            f[8] = 0x20;
            f[17] = 1;                // motion (1, -1, 2)
            f[18] = -1;
            f[19] = 2;
        } else if (index >= 1 && index <= 28) {
            for (int i = 2; i < 20; i += 2) {
                // Writes the index into the second byte of each pair from byte 2 on, so each ECG
                // value read from the frame equals the index. The test expects 3 such values from
                // frame 1 and 9 from each later frame.
                f[i + 1] = (byte) index;   // ECG samples equal to the frame index
            }
        } else if (index == 29) {
            f[13] = 72;               // heart rate 72
        }
        return f;
    }

    void send(int index) throws Exception {
        protocols.getProtocol((byte) 0x36).onFrame(frame(index));
    }

    @Test
    public void aWholePacketBecomesOneSampleWithItsFields() throws Exception {
        // Frames 0 to 30, sent in order, make one whole packet.
        for (int index = 0; index <= 30; index++) {
            send(index);
        }

        assertEquals(1, received.samples.size());
        SampleData sample = received.samples.get(0);
        // Frame 0 carried 100 seconds, which comes back as 100000 milliseconds.
        assertEquals(Long.valueOf(100_000L), sample.getTime());
        assertEquals(Boolean.TRUE, sample.isLeadOn());
        assertEquals(Integer.valueOf(72), sample.getHR());
        assertEquals(800, sample.getRRI()[0]);
        assertEquals(new Motion(1, -1, 2), sample.getACC()[0]);
        // 3 samples in frame 1 and 9 in each of frames 2 to 28
        int[] ecg = sample.getECG();
        assertEquals(3 + 27 * 9, ecg.length);
        // The last ECG value is 28, the index of the last ECG frame, so the frames were joined in
        // order.
        assertEquals(28, ecg[ecg.length - 1]);
    }

    @Test
    public void aUnitPacketSpreadOverFramesBecomesOneSampleOfItsEcgAndMotionUnits() throws Exception {
        // The 24-byte payload needs two frames, each with 18 payload bytes after header and index.
        // The first frame takes bytes 0 to 17; the second, with index 1, takes the remaining 6
        // followed by zeros.
        byte[] payload = {
                0, 24,                                   // end of the units in the payload
                0, 9, 0x6C, 0, 0, 0, 50, 0x01, 0x00, 0x00, (byte) 0x80,   // time 50 s, ECG 256 and 128
                0, 9, 0x32, 0, 0, 0, 50, 0, 4, -4, 8};   // motion unit 0 of second 50: (4, -4, 8)
        byte[] first = new byte[20];
        byte[] second = new byte[20];
        first[0] = second[0] = 0x47;
        second[1] = 1;
        System.arraycopy(payload, 0, first, 2, 18);
        System.arraycopy(payload, 18, second, 2, payload.length - 18);

        protocols.getProtocol((byte) 0x47).onFrame(first);
        protocols.getProtocol((byte) 0x47).onFrame(second);

        // Both units of second 50 end up in one sample that holds both ECG values and the motion.
        assertEquals(1, received.samples.size());
        SampleData sample = received.samples.get(0);
        assertEquals(Long.valueOf(50_000L), sample.getTime());
        assertArrayEquals(new int[]{256, 128}, sample.getECG());
        assertArrayEquals(new Motion[]{new Motion(4, -4, 8)}, sample.getACC());
    }

    @Test
    public void aPacketWithAMissingFrameIsRefusedAndAnUnknownHeaderHasNoProtocol() throws Exception {
        for (int index = 0; index <= 30; index++) {
            // Skipping frame 12 leaves a gap in the indices.
            if (index != 12) {
                send(index);
            }
        }
        assertTrue(received.samples.isEmpty());
        // Only the last reported error code is checked.
        assertEquals(Integer.valueOf(4002), received.errors.get(received.errors.size() - 1));

        assertTrue(protocols.isSupported((byte) 0x36));
        // A header with no registered protocol makes getProtocol throw SdkException.
        assertThrows(SdkException.class, () -> protocols.getProtocol((byte) 0x99));
    }

    @Test
    public void theFieldParsersKeepUnregisteredFieldsRaw() {
        com.brirotro.sdk.parser.ParserManager parsers = new com.brirotro.sdk.parser.ParserManager();
        parsers.register(DataKey.hr, new com.brirotro.sdk.parser.HrParser());
        // Under hr, the bytes 0x01 0x2C come back as 300, their big-endian value. A key with no
        // parser, here "sequence", gets back the same bytes.
        assertEquals(Integer.valueOf(300), parsers.parse(DataKey.hr, new byte[]{0x01, 0x2C}));
        assertArrayEquals(new byte[]{7}, parsers.<byte[]>parse("sequence", new byte[]{7}));
    }
}
