package com.brirotro.sdk.datahandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.core.posture.ParamSitting;
import com.brirotro.sdk.core.posture.PostureState;
import com.brirotro.sdk.data.stream.posture.PostureHandler;
import com.brirotro.sdk.device.vv330.DataStreamConfig;
import com.brirotro.sdk.device.vv330.VV330Manager;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.protocol3.Checksum;
import com.brirotro.sdk.vitalmanager.VV330VitalBleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DataHandlerTest {

    static final int ECG_HZ = 128;
    static final int ACC_HZ = 5;
    static final int ONE_G = 1024;

    Device patch;
    EcgDeviceMaster master;
    final List<SampleData> received = new CopyOnWriteArrayList<>();
    final long start = System.currentTimeMillis() - 300_000;
    /** The R-R intervals that a patch's own firmware puts in each second, if any. */
    int[] deviceRri;

    @After
    public void release() {
        master.ready = false;
        master.dataStreamConfig.destroy();
        ((VV330VitalBleManager) master.streamProtocol).dataParser.destroy();
        DeviceHub.getInstance().releaseDevice(patch);
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    /** A connected VV330 patch: its device information, then as the master does once connected. */
    void connect(String mac, ParamSitting storedSitting) {
        connect(mac, storedSitting, "2.1.0.0020");
    }

    void connect(String mac, ParamSitting storedSitting, String firmware) {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        patch = new Device(mac, "ECGRec_202/C0000" + mac.substring(mac.length() - 2), -50);
        patch.setModel(DeviceModel.VV330_1);
        DeviceInfoUtils.setFwVersion(patch, firmware);
        DeviceInfoUtils.setAccSamplingAccuracy(patch, ONE_G);
        DeviceInfoUtils.setAccSamplingFrequency(patch, ACC_HZ);
        patch.setMagnification(3776);
        if (storedSitting != null) {
            PostureHandler.putSittingParam(patch.getId(), storedSitting);
        }
        // stream protocol, patch status, chain, ready, worker
        master = (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(patch);
        VitalClient.getInstance().registerSampleDataReceiver(patch, (device, flash, sample) -> received.add(sample));
        master.createStreamProtocol();
        master.dataStreamConfig = new DataStreamConfig(master, patch);
        master.dataStreamConfig.setRTSChannelEnable(true);
        master.dataStreamConfig.setFlashChannelEnable(false);
        master.streamProtocol.setBaseline(patch, false);
        master.ready = true;
        master.streamProtocol.release();
    }

    /**
     * Seconds from..to of the patch as its protocol builds them and hands them to the data
     * parser: ECG at 128 Hz with an R wave every 96 points (750 ms, 80 beats a minute) over a
     * wandering, offset baseline, and the chest lifting the x axis 15 times a minute while gravity
     * lies on z (sitting) or y (lying); a walking wearer bounces by the given part of g along it.
     */
    void feed(int from, int to, boolean lying, double bounce) throws Exception {
        DataParser parser = ((VV330VitalBleManager) master.streamProtocol).dataParser.core;
        AbsProtocol protocol = parser.frameDecoder.getProtocol((byte) 0x36);
        for (int s = from; s < to; s++) {
            int[] ecg = new int[ECG_HZ];
            for (int i = 0; i < ECG_HZ; i++) {
                int point = s * ECG_HZ + i;
                int fromBeat = Math.abs((point + 48) % 96 - 48);
                ecg[i] = 2000 + (fromBeat < 3 ? 1000 - 300 * fromBeat : 0) + (int) (200 * Math.sin(point * 2 * Math.PI / (ECG_HZ * 3.3)));
            }
            Motion[] acc = new Motion[ACC_HZ];
            for (int i = 0; i < ACC_HZ; i++) {
                int breath = (int) (60 * Math.sin(2 * Math.PI * (s + i / (double) ACC_HZ) / 4));
                int gravity = (int) (ONE_G * (1 + (i % 2 == 0 ? bounce : -bounce)));
                acc[i] = lying ? new Motion(breath, gravity, 0) : new Motion(breath, 0, gravity);
            }
            Map<String, Object> result = new HashMap<>();
            result.put(DataKey.time, start + s * 1000L);
            result.put(DataKey.ecg, ecg);
            result.put(DataKey.acc, acc);
            result.put(DataKey.accFrequency, ACC_HZ);
            result.put(DataKey.leadOn, true);
            if (deviceRri != null) {
                result.put(DataKey.rri, deviceRri.clone());
            }
            parser.onSamples(protocol.buildSampleData(patch, result));
        }
        // the chain hands on each second once the next one came
        for (int wait = 0; wait < 100 && (received.isEmpty() || last().getTime() < start + (to - 2) * 1000L); wait++) {
            Thread.sleep(100);
        }
    }

    SampleData last() {
        return received.get(received.size() - 1);
    }

    /** The patch's battery status frame: not charging, 3800 mV, 25 degrees, its checksum last. */
    static byte[] batteryFrame() {
        byte[] frame = {(byte) 0xFF, (byte) 0xFE, 0x07, 0x02, 0x00, 0x0E, (byte) 0xD8, 0x19, 0, 0};
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[8] = (byte) (sum >> 8);
        frame[9] = (byte) sum;
        return frame;
    }

    @Test
    public void realTimeSamplesComeOutWithHeartRateRespirationPostureAndBattery() throws Exception {
        // a sitting calibration stored for this patch, upright with gravity on z
        ParamSitting sitting = new ParamSitting();
        sitting.z = 1;
        connect("AA:BB:CC:DD:EE:31", sitting);
        master.onCharacteristicData(patch, null, batteryFrame());

        feed(0, 40, false, 0);

        SampleData last = last();
        assertEquals(start + 38_000, (long) last.getTime());
        assertEquals(80, (int) last.getHR());
        assertEquals(750, last.getRRI()[0]);
        assertEquals(15, (int) last.getRR());
        assertEquals(PostureState.sitting.ordinal(), (int) last.getData(DataKey.posture));
        assertEquals(Boolean.FALSE, last.getData(DataKey.activity));
        assertEquals(50, (int) last.getData(DataKey.battery));
        // the baseline removed from the denoised ECG
        int[] denoised = last.getData(DataKey.denoiseEcg);
        long sum = 0;
        for (int value : denoised) {
            sum += value;
        }
        assertTrue(Math.abs(sum / denoised.length) < 100);

        // then the wearer walks
        feed(40, 52, false, 0.4);
        assertEquals(Boolean.TRUE, last().getData(DataKey.activity));
        assertTrue((int) last().getData(DataKey.activityScore) > 4);
    }

    @Test
    public void postureCalibratedSittingThenLyingTellsTheWearerLies() throws Exception {
        connect("AA:BB:CC:DD:EE:32", null);
        AtomicInteger successes = new AtomicInteger();
        VV330Manager.CalibrationCallback callback = new VV330Manager.CalibrationCallback() {
            @Override public void onStart() { }
            @Override public void onProgress(int progress) { }
            @Override public void onSuccess(Map<String, Object> result) { successes.incrementAndGet(); }
            @Override public void onFailure(int code, String desc) { }
            @Override public void onCancel() { }
        };
        VV330Manager manager = new VV330Manager(patch);

        manager.startCalibrateSitting(callback);
        feed(0, 34, false, 0);
        assertEquals(1, successes.get());
        assertEquals(PostureState.posture_calculating.ordinal(), (int) last().getData(DataKey.posture));

        manager.startCalibrateLying(callback);
        feed(34, 68, true, 0);
        assertEquals(2, successes.get());
        feed(68, 102, true, 0);
        assertEquals(PostureState.lying.ordinal(), (int) last().getData(DataKey.posture));
    }

    @Test
    public void secondsUploadedFromThePatchFlashComeOutAsFlashWithHeartRate() throws Exception {
        connect("AA:BB:CC:DD:EE:33", null);
        // the patch's clock is past these seconds: they were stored in its flash
        master.setLastTime(System.currentTimeMillis());
        master.onCharacteristicData(patch, null, batteryFrame());

        feed(0, 12, false, 0);

        assertEquals(start + 10_000, (long) last().getTime());
        assertTrue(last().isFlash());
        assertEquals(80, (int) last().getHR());
        // stored within the last half hour: the patch's present charge
        assertEquals(50, (int) last().getData(DataKey.battery));
    }

    @Test
    public void olderFirmwaresOwnIntervalsComeOutWithinAHeartbeatsRange() throws Exception {
        connect("AA:BB:CC:DD:EE:34", null, "2.0.0.0010");
        // the second interval a glitch, too short for a heartbeat
        deviceRri = new int[]{750, 120, 0, 0, 0};

        feed(0, 12, false, 0);

        assertArrayEquals(new int[]{750, 0, 0, 0, 0}, last().getRRI());
        assertEquals(ECG_HZ, ((int[]) last().getData(DataKey.denoiseEcg)).length);
    }

    /**
     * A 128 Hz record as the patch sends it: sixteen packets of marker '0', index and data, then
     * the END packet with the CRC of the bytes before that CRC (xor the given error).
     */
    void sendRecord(int crcError) {
        byte[] raw = new byte[16 * 20 + 2];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (i % 20 == 0 ? '0' : i % 20 == 1 ? i / 20 : i);
        }
        int crc = Checksum.crc16(raw, raw.length, 0) ^ crcError;
        byte[] end = Arrays.copyOfRange(raw, 16 * 20, 17 * 20);
        end[2] = (byte) (crc >> 8);
        end[3] = (byte) crc;
        for (int packet = 0; packet < 16; packet++) {
            master.onCharacteristicData(patch, null, Arrays.copyOfRange(raw, packet * 20, packet * 20 + 20));
        }
        master.onCharacteristicData(patch, null, end);
    }

    @Test
    public void a128HzRecordReachesTheSampleListenerOnlyWithTheCrcOfItsBytes() {
        connect("AA:BB:CC:DD:EE:35", null);
        DeviceInfoUtils.setEncryption(patch, false);

        sendRecord(1);
        assertTrue(received.isEmpty());

        sendRecord(0);
        assertEquals(1, received.size());
        assertEquals(ECG_HZ, ((int[]) received.get(0).getData(DataKey.ecg)).length);
    }
}
