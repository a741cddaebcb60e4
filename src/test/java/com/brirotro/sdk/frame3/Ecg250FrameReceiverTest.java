/*
 * Checks that Ecg250FrameReceiver reassembles a 30-frame ECG record and delivers it once, even
 * when one frame arrives twice. The test builds the frames, computes Checksum.crc16 over their
 * payload and writes it into the last frame. It feeds every frame through onFrame and collects the
 * delivered records through the listener. The client is initialized first, and the @After step
 * unregisters its receiver.
 */
package com.brirotro.sdk.frame3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.protocol3.Checksum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Ecg250FrameReceiverTest {

    @After
    public void unregisterTheAojReceiver() {
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    @Test
    public void aFrameReceivedTwiceAfterItsResendStillGivesOneValidRecord() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        Device patch = new Device("AA:BB:CC:DD:EE:03", "ECGRec_202/C000003", -50);
        // 30 frames of 20 bytes; the CRC covers the 18 bytes after each frame's command and
        // index, and the last frame's 12 bytes ahead of its CRC
        byte[][] frames = new byte[30][20];
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int index = 0; index < 30; index++) {
            // Every frame starts with the command byte 0x30 and its own index, and each filler
            // byte is index + i, so no two frames are alike.
            frames[index][0] = 0x30;
            frames[index][1] = (byte) index;
            for (int i = 2; i < 20; i++) {
                frames[index][i] = (byte) (index + i);
            }
            // The payload covers 29 frames × 18 bytes plus 12 bytes of the last frame, 534 bytes
            // in all.
            payload.write(frames[index], 2, index < 29 ? 18 : 12);
        }
        int crc = Checksum.crc16(payload.toByteArray(), payload.size(), 0);
        // The CRC is written high byte first into bytes 14 and 15, just after the last frame's 12
        // payload bytes at 2 to 13.
        frames[29][14] = (byte) (crc >> 8);
        frames[29][15] = (byte) crc;

        List<DataRecord> records = new ArrayList<>();
        // The listener keeps each record delivered under the "data" key.
        DataReceiveListener listener = (device, result) -> records.add((DataRecord) result.get("data"));
        Ecg250FrameReceiver receiver = new Ecg250FrameReceiver();
        for (int index = 0; index < 30; index++) {
            receiver.onFrame(patch, frames[index], listener);
            if (index == 12) {
                // the late original of frame 12 after the copy that its resend request brought
                receiver.onFrame(patch, frames[12], listener);
            }
        }
        receiver.destroy();

        // The test expects exactly one record with no missing indexes, so the duplicate frame 12
        // neither adds a second record nor leaves a gap.
        assertEquals(1, records.size());
        assertTrue(records.get(0).missingIndexes.isEmpty());
    }
}
