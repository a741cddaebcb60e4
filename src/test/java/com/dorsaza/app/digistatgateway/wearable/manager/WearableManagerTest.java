/*
 * Drives a WearableManager end to end under Robolectric. Starting it registers a driver for each
 * listed model, and device measurements fan out to both manager-wide and per-device listeners. A
 * server waveform command is persisted to preferences, a Bluetooth LE scan result becomes a
 * discovered device, and demo drivers come and go with two preference flags. Each test builds its
 * own manager and releases it at the end. The After hook unregisters a receiver that the external
 * SDK registers during start.
 */
package com.dorsaza.app.digistatgateway.wearable.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.brirotro.sdk.demo.DemoDriver;
import com.brirotro.sdk.demo.DemoManager;
import com.brirotro.sdk.parameter.Spo2Parameter;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.communication.model.WaveformsStatus_RQ;
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WearableManagerTest {

    /**
     * Runs after each test, since every test in this class starts a WearableManager.
     */
    @After
    public void releaseTheVitalSdksBluetoothReceiver() {
        // the caching driver's start inits the patch SDK, which registers a receiver of its own
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * count is volatile because the test thread polls it while the device delivers events from
     * another thread.
     */
    static class Measures extends WearableEvents {
        volatile int count;

        @Override
        public void onDeviceMeasure(Device device) {
            count++;
        }
    }

    /**
     * A device whose commands do nothing, so only the manager's event routing is exercised.
     */
    static class Oximeter extends Device {
        Oximeter() {
            super("00:11:22:33:44:66", -60);
        }

        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public void start() { }
        @Override public void stop() { }
    }

    /**
     * Demo mode is detected by the presence of a DemoDriver among the registered drivers, not by
     * reading a flag.
     */
    private boolean demoActive(WearableManager manager) {
        return manager.getDrivers().values().stream().anyMatch(driver -> driver instanceof DemoDriver);
    }

    @Test
    public void startRegistersEveryModelsDriverAndFansDeviceEventsOut() throws Exception {
        WearableManager manager = new WearableManager(ctx);
        manager.start();
        for (DriverInfo model : new DriverInfo[] {DriverInfo.PO3, DriverInfo.BP5, DriverInfo.BP5S, DriverInfo.BG5,
                DriverInfo.BG5S, DriverInfo.BP550BT, DriverInfo.EVERION, DriverInfo.CACHING, DriverInfo.CHECKME_O2,
                DriverInfo.THERMOMETER, DriverInfo.KA, DriverInfo.BRIROTRO, DriverInfo.GEMINI, DriverInfo.M4000,
                DriverInfo.CMED, DriverInfo.R813, DriverInfo.SURESYNC, DriverInfo.LINKTOP}) {
            // Drivers are keyed by each model's getTarget(), and the model name serves as the
            // failure message.
            assertTrue(model.name(), manager.getDrivers().containsKey(model.getTarget()));
        }

        Measures all = new Measures();
        Measures bySerial = new Measures();
        Device oximeter = new Oximeter();
        oximeter.setInfo(DriverInfo.PO3);
        oximeter.setLinked(true);
        manager.addListener(all);
        // A per-device listener, in contrast to the manager-wide one added just above; each should
        // see the single measurement once.
        manager.addDeviceListener(oximeter, bySerial);
        manager.getDrivers().get(DriverInfo.PO3.getTarget()).addDevice(oximeter);
        // An SpO2 value of 96 tagged with PO3's source; update() is what raises the measure event
        // both listeners count.
        oximeter.update(new Spo2Parameter(96, DriverInfo.PO3.getSource()));
        // the device hands its events on from a thread of its own
        for (int i = 0; i < 100 && (all.count == 0 || bySerial.count == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one event each, so the fan-out neither drops nor duplicates the measurement.
        assertEquals(1, all.count);
        assertEquals(1, bySerial.count);

        // the server's waveform command is kept for the dataset sender
        WaveformsStatus_RQ waveforms = new WaveformsStatus_RQ();
        waveforms.setEnabled(true);
        // onSuccess receives the response name and the wrapped message, as they would arrive from
        // the server.
        manager.onSuccess("WaveformsStatus_RQ", new WearableMessage(waveforms));
        // Checked through a separate PreferenceStore instance, so the manager must have written
        // the flag through preferences rather than only holding it in memory.
        assertTrue(new PreferenceStore(ctx).readBool("SendWaveforms", false));
        manager.release();
    }

    @Test
    public void scanningForTheOxitoneFindsItAndScanningForThePatchStartsThePatchsScanner() {
        android.bluetooth.BluetoothAdapter adapter = ctx.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        // The adapter is enabled so a scan can start; the test later reads the callbacks
        // registered on its LE scanner.
        shadowOf(adapter).setEnabled(true);
        WearableManager manager = new WearableManager(ctx);
        manager.start();
        List<Device> found = new ArrayList<>();
        manager.getDiscovery().addListener(new DiscoveryListener() {
            @Override public void onDeviceFound(Driver driver, Device device) { found.add(device); }
        });
        // Before any scan, the patch model's target already maps to a scanner whose class is named
        // DeviceScanner.
        assertEquals("DeviceScanner", manager.getDiscovery().findScanner(DriverInfo.BRIROTRO.getTarget()).getClass().getSimpleName());

        manager.getDiscovery().startScan(DriverInfo.OXITONE_1000M.getTarget());
        // flags, the name "Oxitone 1000M" and the Nordic UART service that the scan filters on
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class,
                HexFormat.of().parseHex("020106" + "0e094f7869746f6e652031303030" + "4d" + "11079ecadc240ee5a9e093f3a3b50100406e")));
        // Wrapped in a ScanResult with signal -60 and a zero timestamp.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:02"), record, -60, 0L);
        // Delivered to every callback the shadow scanner holds, in place of the platform's scan
        // thread.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) callback.onScanResult(1, result);
        // the scanner hands its results on in batches, once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The one result becomes exactly one found device, identified as the OXITONE_1000M model.
        assertEquals(1, found.size());
        assertEquals(DriverInfo.OXITONE_1000M, found.get(0).getInfo());
        manager.release();
    }

    @Test
    public void demoDevicesRunWhileTheServerAllowsAndTheUserActivatesDemoMode() {
        PreferenceStore prefs = new PreferenceStore(ctx);
        WearableManager manager = new WearableManager(ctx);
        manager.start();
        DemoManager demo = new DemoManager(ctx, manager);
        // Activation alone does not bring up demo devices while the server-side flag is still off.
        prefs.writeBool("DemoModeActivated", true);
        demo.start();
        assertFalse(demoActive(manager));

        // Demo drivers appear as soon as the second flag is written, with no further start call,
        // so DemoManager reacts to the preference change itself.
        prefs.writeBool("DemoMode", true);
        assertTrue(demoActive(manager));
        // A demo model also registers a driver under its own target.
        assertTrue(manager.getDrivers().containsKey(DriverInfo.ASCOM_UMS_DEMO_PRESSURE.getTarget()));

        // Clearing either flag removes the demo drivers again.
        prefs.writeBool("DemoModeActivated", false);
        assertFalse(demoActive(manager));
        demo.release();
        manager.release();
    }
}
