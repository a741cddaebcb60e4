/*
 * Feeds hand-built 20-byte notification frames to the EcgDeviceMaster that the DeviceHub holds for
 * a VV310 patch registered through VitalClient, and checks the single record that reaches the data
 * listener. Each frame has 0xAA in byte 0, the mode in byte 2, the kind in byte 3, payload from
 * byte 4, and a big-endian 16-bit sum of bytes 0-17 in bytes 18-19. The first test builds a mode-3
 * record from header, RR and ECG frames, a corrupted frame and a closing frame. The second shows
 * that a mode-2 record without its header is dropped while the next one arrives.
 */
package com.brirotro.sdk.battery2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.WorkMode;
import com.brirotro.sdk.model.common.DataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModeTwoReceiverTest {

    /** A 20-byte mode-two frame (byte 2 = 3) of the given kind, with the patch's checksum in bytes 18-19. */
    private static byte[] frame(int kind, int... payload) {
        return modeFrame(3, kind, payload);
    }

    /** A 20-byte frame of the given mode (byte 2) and kind (byte 3), with the checksum. */
    private static byte[] modeFrame(int mode, int kind, int... payload) {
        // Byte 1 and any payload bytes not given stay 0 and count as 0 in the sum.
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xAA;
        frame[2] = (byte) mode;
        frame[3] = (byte) kind;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
        }
        // Each byte is masked with 0xFF so signed values add as 0-255. A bare mode-3 kind-0 frame
        // sums to 170 + 3 = 173, giving byte 18 = 0x00 and byte 19 = 0xAD.
        int sum = 0;
        for (int i = 0; i < 18; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[18] = (byte) (sum >> 8);
        frame[19] = (byte) sum;
        return frame;
    }

    /**
     * Undoes the receiver registration on the DeviceManager singleton after each test, since the
     * singleton outlives the test.
     */
    @After
    public void unregisterTheAojReceiver() {
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    @Test
    public void aVv310ModeTwoRecordReachesTheListenerThatVitalClientRegisteredWithTheDeviceMaster() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        Device patch = new Device("AA:BB:CC:DD:EE:04", "VV310/P1", -50);
        patch.setModel(DeviceModel.VV310);
        // Encryption is off for the patch, so the plain frames built here are what the master
        // reads.
        DeviceInfoUtils.setEncryption(patch, false);
        List<Map<String, Object>> received = new ArrayList<>();
        VitalClient.getInstance().registerDataReceiver(patch, (device, data) -> received.add(data));
        // The hub's handler for a VV310 patch is cast to EcgDeviceMaster. createStreamProtocol
        // sets up the stream that the frames below pass through.
        EcgDeviceMaster master = (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(patch);
        master.createStreamProtocol();

        // header: 2024-03-05 10:20:30, lead on, five RWL values
        master.onCharacteristicData(patch, null, frame(0x00, 24, 3, 5, 10, 20, 30, 1, 1, 2, 3, 4, 5));
        // RR values are big-endian pairs: 0x0320 = 800 and 0x0316 = 790. The zero bytes fill the
        // last three of the five RR slots.
        master.onCharacteristicData(patch, null, frame(0x01, 0x03, 0x20, 0x03, 0x16, 0, 0, 0, 0, 0, 0));
        // ECG samples are signed big-endian: 0x0064 = 100, 0xFF9C = -100, then 1 to 5.
        master.onCharacteristicData(patch, null, frame(0x02, 0x00, 0x64, 0xFF, 0x9C, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5));
        byte[] corrupted = frame(0x02, 0x7F, 0x7F);
        // Incrementing the checksum's low byte makes the frame fail the check, so its 0x7F7F
        // sample never appears in the ECG array.
        corrupted[19]++;
        master.onCharacteristicData(patch, null, corrupted);
        // Kind 0x25 adds samples 6 to 10. The record is delivered after this frame with all twelve
        // samples, so it closes the record.
        master.onCharacteristicData(patch, null, frame(0x25, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10));

        assertEquals(1, received.size());
        assertEquals(WorkMode.TWO_RRIECG, received.get(0).get("type"));
        DataRecord record = (DataRecord) received.get(0).get("data");
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2024, Calendar.MARCH, 5, 10, 20, 30);
        // The header bytes 24, 3, 5, 10, 20, 30 read as 2024, March, day 5, 10:20:30 in the
        // default time zone. Calendar months count from 0, hence Calendar.MARCH rather than 3.
        assertEquals(time.getTimeInMillis(), (long) record.getTime());
        assertTrue(record.<Boolean>getData(DataType.DataKey.leadOn));
        assertArrayEquals(new int[]{800, 790, 0, 0, 0}, record.<int[]>getData(DataType.DataKey.rri));
        assertArrayEquals(new int[]{100, -100, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, record.<int[]>getData(DataType.DataKey.ecg));
        DeviceHub.getInstance().releaseDevice(patch);
    }

    @Test
    public void aModeOneRecordWhoseHeaderWasLostIsDroppedAndTheNextRecordArrives() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        Device patch = new Device("AA:BB:CC:DD:EE:05", "VV310/P1", -50);
        patch.setModel(DeviceModel.VV310);
        DeviceInfoUtils.setEncryption(patch, false);
        // Mode one carries acceleration, so the patch gets an acc sampling accuracy of 32 before
        // data arrives.
        DeviceInfoUtils.setAccSamplingAccuracy(patch, 32);
        List<Map<String, Object>> received = new ArrayList<>();
        VitalClient.getInstance().registerDataReceiver(patch, (device, data) -> received.add(data));
        EcgDeviceMaster master = (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(patch);
        master.createStreamProtocol();

        // body and end of a record whose header never came
        master.onCharacteristicData(patch, null, modeFrame(2, 0x01, 0x03, 0x20));
        // This end frame closes a record with no header, and nothing is delivered for it.
        master.onCharacteristicData(patch, null, modeFrame(2, 0x03));
        // header 2024-03-05 10:20:30 and end of the next record
        master.onCharacteristicData(patch, null, modeFrame(2, 0x00, 24, 3, 5, 10, 20, 30, 1));
        master.onCharacteristicData(patch, null, modeFrame(2, 0x03));
        // Runs anything the master posted to the main looper before the delivered records are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // Mode byte 2 gives a WorkMode.ONE_RRIACC record, while mode 3 in the first test gave
        // TWO_RRIECG.
        assertEquals(WorkMode.ONE_RRIACC, received.get(0).get("type"));
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2024, Calendar.MARCH, 5, 10, 20, 30);
        assertEquals(time.getTimeInMillis(), (long) ((DataRecord) received.get(0).get("data")).getTime());
        DeviceHub.getInstance().releaseDevice(patch);
    }
}
