/*
 * Exercises demo mode. DemoDiscovery reports devices through a DiscoveryListener, and demo devices
 * post readings on timers. RangeConfig swings a value up and down, and BatteryDevice.tickBattery
 * drains or charges a battery around its alarm level. Timed work runs only when the test advances
 * Robolectric's main looper with idleMainLooper, so each assertion sees exactly the ticks that
 * elapsed.
 */
package com.brirotro.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Returns null for every call, so device callbacks from the drivers are ignored.
     */
    private final IDeviceListener ignored = (IDeviceListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IDeviceListener.class}, (proxy, method, args) -> null);

    /** Records a discovery pass as "start", "serial@driver target" per device, "stop". */
    static class Recorder implements DiscoveryListener {
        /**
         * Events in arrival order; tests compare the whole list, so order and count both matter.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onDiscoveryStart(@NotNull IScanner scanner) { events.add("start"); }
        @Override public void onDiscoveryStop(@NotNull IScanner scanner) { events.add("stop"); }
        @Override public void onDiscoveryError(@NotNull IScanner scanner, int code, @NotNull String msg) { events.add("error"); }

        @Override public void onDeviceFound(@NotNull Driver driver, @NotNull Device device) {
            // A device whose info differs from its driver's fails the test from inside the
            // callback.
            assertEquals(driver.getDriverInfo(), device.getInfo());
            events.add(device.getSerial() + "@" + driver.getDriverInfo().getTarget());
        }
    }

    @Test
    public void aScanForADemoTargetFindsOneDeviceForEachRegisteredDemoDriver() {
        Recorder recorder = new Recorder();
        DemoDiscovery discovery = new DemoDiscovery(ctx, recorder);
        discovery.addDriver(new GenericDemoDriver(ctx, ignored));
        discovery.addDriver(new ThermometerDemoDriver(ctx, ignored));

        // A known demo target is accepted, but the pass runs later on the looper. Nothing is
        // recorded until two seconds are idled. The pass then finds the devices of both registered
        // drivers, not only the thermometer's.
        assertTrue(discovery.scanFor(DriverInfo.ASCOM_UMS_DEMO_THERM.getTarget()));
        assertTrue(recorder.events.isEmpty());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(List.of("start", "DEMO_GENERIC_1@ASCOM_UMS_DEMO_GENERIC",
                "DEMO_THERM_1@ASCOM_UMS_DEMO_THERM", "stop"), recorder.events);
    }

    @Test
    public void withCachingOnTheGenericDriverAlsoFindsTheOfflineTestDeviceAndUnknownTargetsAreNotScanned() {
        // The caching preference is written before the discovery and driver are created. With
        // value 1 the generic driver also reports TEST_OFFLINE_1.
        new PreferenceStore(ctx).writeInt("CachingType", 1);
        Recorder recorder = new Recorder();
        DemoDiscovery discovery = new DemoDiscovery(ctx, recorder);
        discovery.addDriver(new GenericDemoDriver(ctx, ignored));

        // A target no demo driver serves is refused. runDiscovery then runs the pass directly, so
        // its events are there without idling the looper.
        assertFalse(discovery.scanFor("GENERIC_DEVICE"));
        DemoDiscovery.runDiscovery(discovery);

        assertEquals(List.of("start", "DEMO_GENERIC_1@ASCOM_UMS_DEMO_GENERIC",
                "TEST_OFFLINE_1@ASCOM_UMS_DEMO_GENERIC", "stop"), recorder.events);
    }

    @Test
    public void aSpotCheckDemoDeviceReportsItsReadingTenSecondsAfterStart() {
        ThermometerDemoDevice thermometer = new ThermometerDemoDevice("DEMO_THERM_1");
        thermometer.setInfo(DriverInfo.ASCOM_UMS_DEMO_THERM);
        thermometer.start();

        // Nine seconds in there is still no body temperature; one more second produces it.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(thermometer.getParams().get(ParamName.BODY_TEMP));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        float celsius = ((Number) thermometer.getParams().get(ParamName.BODY_TEMP).getValue()).floatValue();
        assertTrue(celsius >= 36.0f && celsius <= 37.5f);
        // The reading's source is the thermometer's driver target.
        assertEquals("ASCOM_UMS_DEMO_THERM", thermometer.getParams().get(ParamName.BODY_TEMP).getSource());
    }

    @Test
    public void theVitalsDeviceSendsHeartRateAndAnIntervalThatMatchesIt() {
        VitalsDemoDevice vitals = new VitalsDemoDevice("DEMO_GENERIC_1");
        vitals.setInfo(DriverInfo.ASCOM_UMS_DEMO_GENERIC);
        vitals.start();
        // Idling one period lets the device produce its first set of readings.
        ShadowLooper.idleMainLooper(vitals.getPeriod(), TimeUnit.MILLISECONDS);

        assertNotNull(vitals.getParams().get(ParamName.SPO2));
        int hr = ((Number) vitals.getParams().get(ParamName.HR).getValue()).intValue();
        int ipi = ((Number) vitals.getParams().get(ParamName.IPI).getValue()).intValue();
        assertTrue(hr >= 65 && hr <= 105);
        // For example, 80 bpm gives 60000 / 80 = 750 ms, so any IPI from 650 to 850 passes.
        assertTrue(Math.abs(ipi - 60000 / hr) <= 100);
        vitals.stop();
    }

    @Test
    public void aRangeSwingsFromItsBottomToItsTopAndBackOverOnePeriodInWholeSteps() {
        // Bottom 10, top 20, period 1000 ms. The last flag picks whether the range starts at its
        // top.
        RangeConfig rising = new RangeConfig(10, 20, 2, 1000, false);
        RangeConfig falling = new RangeConfig(10, 20, 2, 1000, true);
        assertEquals(10, rising.nextValue());
        assertEquals(20, falling.nextValue());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(20, rising.nextValue());
        assertEquals(10, falling.nextValue());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // At 700 ms the rising range is 200 ms into its 500 ms descent: 20 − 10 × 200/500 = 16.
        assertEquals(16, rising.nextValue());
    }

    @Test
    public void theBatteryDrainsToItsAlarmLevelThenChargesToFull() {
        OfflineDemoDevice device = new OfflineDemoDevice("TEST_OFFLINE_1");
        device.setBattery(16);
        device.setBatteryAlarmLevel(15);
        // One tick lowers 16 to 15. Reaching the alarm level switches to charging, so the next
        // tick raises it back to 16.
        BatteryDevice.tickBattery(device);
        assertEquals(15, device.getBattery());
        assertTrue(device.isCharging());
        BatteryDevice.tickBattery(device);
        assertEquals(16, device.getBattery());

        device.setBattery(99);
        // The device is still charging, so 99 becomes 100. Being full ends charging.
        BatteryDevice.tickBattery(device);
        assertEquals(100, device.getBattery());
        assertFalse(device.isCharging());
    }

    @Test
    public void theBatteryChargesOnceTheAlarmLevelIsRaisedAboveIt() {
        OfflineDemoDevice device = new OfflineDemoDevice("TEST_OFFLINE_1");
        device.setBattery(30);
        device.setBatteryAlarmLevel(50);
        // The level is already above the battery, so one tick starts charging.
        BatteryDevice.tickBattery(device);
        assertTrue(device.isCharging());
    }
}
