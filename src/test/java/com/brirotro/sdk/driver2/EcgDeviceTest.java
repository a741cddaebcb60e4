/*
 * Tests how samples from an ECG patch become device parameters, and how the caching driver sets
 * dual mode on a connected patch. Each test builds its device from the same scan result returned
 * by patch(). It feeds the device samples from sample() through receive(). It then checks the HR
 * and RR parameters, the samples passed on to the waveform callback, or the device's dual-mode
 * flag.
 */
package com.brirotro.sdk.driver2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.util5.TimeUtils2;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcgDeviceTest {

    /** VitalClient.init registers the AOJ SDK's Bluetooth receiver on this test's application; later tests get their own. */
    @After
    public void unregisterTheAojReceiver() {
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    private static com.brirotro.sdk.model.Device patch() {
        // The name holds a slash, and the first test expects getSerial to return only the part
        // after it, "ABC123".
        return new com.brirotro.sdk.model.Device("AA:BB:CC:DD:EE:01", "ECGRec_330/ABC123", -60);
    }

    /**
     * ageMillis backdates the sample from now. A value of 0 makes a live sample, and 3000 makes
     * one three seconds old, which the dirty check below relies on.
     */
    private static SampleData sample(int hr, int rr, boolean flash, long ageMillis) {
        SampleData data = new SampleData();
        data.setTime(TimeUtils2.Companion.getNowMillis() - ageMillis);
        data.setLeadOn(true);
        data.setFlash(flash);
        data.setHR(hr);
        data.setRR(rr);
        // Each sample carries 128 ECG points to match the 128 stored under ecgFrequency, and the
        // same RR interval array with a zero in the middle.
        data.setRri(new int[]{820, 0, 790});
        data.putData(DataType.DataKey.ecgFrequency, 128);
        data.setECG(new int[128]);
        return data;
    }

    private static void receive(EcgDevice device, SampleData data) {
        // The device reads its sample from a map under the key "data", paired with the device's
        // own scan result.
        device.onReceiveData(device.getDevice(), Collections.singletonMap("data", data));
    }

    @Test
    public void aLiveSampleOfThePatchBecomesItsHeartAndRespirationRate() {
        EcgDevice device = new EcgDevice(patch());
        // A live, unflashed sample with HR 72 is expected to be stored clean, with RR stored
        // beside it.
        receive(device, sample(72, 16, false, 0));

        assertEquals("ABC123", device.getSerial());
        Parameter hr = device.getParams().get(ParamName.HR);
        assertEquals(72, hr.getValue());
        assertFalse(hr.isDirty());
        assertEquals(16, device.getParams().get(ParamName.RR).getValue());
    }

    @Test
    public void samplesOutsideTheHeartRateRangeAreDroppedAndStoredOnesAreMarkedDirty() {
        EcgDevice device = new EcgDevice(patch());
        // HR 35 is expected to be rejected outright, so the HR parameter stays absent instead of
        // being stored dirty.
        receive(device, sample(35, 16, false, 0));
        assertNull(device.getParams().get(ParamName.HR));

        // The flash flag alone makes an in-range sample stored but dirty.
        receive(device, sample(80, 14, true, 0));
        assertTrue(device.getParams().get(ParamName.HR).isDirty());

        // A sample three seconds old is also stored dirty, even without the flash flag.
        receive(device, sample(81, 14, false, 3000));
        assertTrue(device.getParams().get(ParamName.HR).isDirty());
    }

    @Test
    public void aGapInTheStreamHandsEachSampleToTheWaveformOnce() {
        List<SampleData> waveform = new ArrayList<>();
        // The callback is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        BaselineSampleFilter filter = new BaselineSampleFilter(patch(), sample -> {
            waveform.add(sample);
            return Unit.INSTANCE;
        });
        SampleData first = sample(72, 16, false, 5000);
        SampleData second = sample(72, 16, false, 4000);
        filter.handleSample(first);
        filter.handleSample(second);
        // The samples are 5 s old, 4 s old and then live. The test expects only the first two to
        // reach the waveform, once each and in order.
        filter.handleSample(sample(72, 16, false, 0));

        assertEquals(Arrays.asList(first, second), waveform);
    }

    @Test
    public void theCachingTypePreferencePicksDualModeForConnectedPatches() {
        Context ctx = RuntimeEnvironment.getApplication();
        // This is a no-op listener built as a dynamic proxy, whose handler returns null for every
        // method, so the test needn't implement IDeviceListener.
        IDeviceListener ignored = (IDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IDeviceListener.class}, (proxy, method, args) -> null);
        CachingDriver driver = new CachingDriver(ctx, ignored);
        driver.setContext(ctx);
        // The preference is read on each onDeviceConnected call. A value of 1 is expected to turn
        // dual mode on, and writing 0 then reconnecting the same device turns it off again.
        new PreferenceStore(ctx).writeInt("CachingType", 1);

        EcgDevice device = new EcgDevice(patch());
        driver.onDeviceConnected(device);
        assertTrue(device.getDualMode());

        new PreferenceStore(ctx).writeInt("CachingType", 0);
        driver.onDeviceConnected(device);
        assertFalse(device.getDualMode());
        driver.teardown();
    }
}
