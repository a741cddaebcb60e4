package com.brirotro.sdk.datahandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.core.posture.ParamSitting;
import com.brirotro.sdk.core.posture.PostureState;
import com.brirotro.sdk.data.stream.posture.PostureHandler;
import com.brirotro.sdk.device.vv330.DataStreamConfig;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.vitalmanager.VV330VitalBleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RtsDataHandlerTest {

    static final int ECG_HZ = 128;
    static final int ACC_HZ = 5;
    static final int ONE_G = 1024;

    final Device patch = new Device("AA:BB:CC:DD:EE:31", "ECGRec_202/C000031", -50);
    EcgDeviceMaster master;

    @After
    public void release() {
        master.ready = false;
        master.dataStreamConfig.destroy();
        ((VV330VitalBleManager) master.streamProtocol).dataParser.destroy();
        DeviceHub.getInstance().releaseDevice(patch);
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    /**
     * One second of the patch as its protocol builds it: ECG at 128 Hz with an R wave every 96
     * points (750 ms, 80 beats a minute) over a wandering baseline, and the chest lifting the x
     * axis 15 times a minute while gravity lies on z.
     */
    static Map<String, Object> second(long start, int s) {
        int[] ecg = new int[ECG_HZ];
        for (int i = 0; i < ECG_HZ; i++) {
            int point = s * ECG_HZ + i;
            int fromBeat = Math.abs((point + 48) % 96 - 48);
            ecg[i] = (fromBeat < 3 ? 1000 - 300 * fromBeat : 0) + (int) (200 * Math.sin(point * 2 * Math.PI / (ECG_HZ * 3.3)));
        }
        Motion[] acc = new Motion[ACC_HZ];
        for (int i = 0; i < ACC_HZ; i++) {
            double t = s + i / (double) ACC_HZ;
            acc[i] = new Motion((int) (60 * Math.sin(2 * Math.PI * t / 4)), 0, ONE_G);
        }
        Map<String, Object> result = new HashMap<>();
        result.put(DataKey.time, start + s * 1000L);
        result.put(DataKey.ecg, ecg);
        result.put(DataKey.acc, acc);
        result.put(DataKey.accFrequency, ACC_HZ);
        result.put(DataKey.leadOn, true);
        return result;
    }

    @Test
    public void realTimeSamplesComeOutWithHeartRateRespirationAndPosture() throws Exception {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        patch.setModel(DeviceModel.VV330_1);
        DeviceInfoUtils.setFwVersion(patch, "2.1.0.0020");
        DeviceInfoUtils.setAccSamplingAccuracy(patch, ONE_G);
        DeviceInfoUtils.setAccSamplingFrequency(patch, ACC_HZ);
        patch.setMagnification(3776);
        // a sitting calibration stored for this patch, upright with gravity on z
        ParamSitting sitting = new ParamSitting();
        sitting.z = 1;
        PostureHandler.putSittingParam(patch.getId(), sitting);

        // as the master does once connected: stream protocol, patch status, chain, ready, worker
        master = (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(patch);
        List<SampleData> received = new CopyOnWriteArrayList<>();
        master.setSampleDataListener((device, flash, sample) -> received.add(sample));
        master.createStreamProtocol();
        master.dataStreamConfig = new DataStreamConfig(master, patch);
        master.dataStreamConfig.setRTSChannelEnable(true);
        master.dataStreamConfig.setFlashChannelEnable(false);
        master.streamProtocol.setBaseline(patch, false);
        master.ready = true;
        master.streamProtocol.release();

        DataParser parser = ((VV330VitalBleManager) master.streamProtocol).dataParser.core;
        AbsProtocol protocol = parser.frameDecoder.getProtocol((byte) 0x36);
        long start = System.currentTimeMillis() - 60_000;
        for (int s = 0; s < 40; s++) {
            parser.onSamples(protocol.buildSampleData(patch, second(start, s)));
        }

        SampleData last = null;
        for (int wait = 0; wait < 100 && (last == null || last.getTime() < start + 36_000); wait++) {
            Thread.sleep(100);
            last = received.isEmpty() ? null : received.get(received.size() - 1);
        }
        assertNotNull(last);
        assertTrue(last.getTime() >= start + 36_000);
        assertEquals(80, (int) last.getHR());
        assertEquals(750, last.getRRI()[0]);
        assertEquals(15, (int) last.getRR());
        assertEquals(PostureState.sitting.ordinal(), (int) last.getData(DataKey.posture));
        assertEquals(Boolean.FALSE, last.getData(DataKey.activity));
    }
}
