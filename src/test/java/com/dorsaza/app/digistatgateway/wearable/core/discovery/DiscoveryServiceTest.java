/*
 * Robolectric tests check the discovery service against scanners written in the test. They cover
 * how scanner starts and stops become start, update and stop events, and that the one-minute
 * timeout stops the scanners still running. They also check that the scan for missing devices
 * carries on past a configured model that no scanner serves. FakeScanner keeps plain fields: a
 * test sets the scanning flag before calling the service, then reads the stop count and the flag
 * given through setScanning.
 */
package com.dorsaza.app.digistatgateway.wearable.core.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.dataset.DeviceRegistry;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.wearable.config.model.ConfiguredDevice;
import com.dorsaza.app.digistatgateway.wearable.config.model.DeviceMetadata;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.manager.WearableConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryServiceTest {

    /** A scanner for one target whose scanning flag the test sets. */
    static class FakeScanner implements IScanner {
        final String target;
        boolean scanning;
        /**
         * stops counts stop calls; markedScanning holds the last value given to setScanning and is
         * what scanAll returns.
         */
        int stops;
        boolean markedScanning;

        FakeScanner(String target) { this.target = target; }

        public boolean isScanning() { return scanning; }
        public void stop() { scanning = false; stops++; }
        /**
         * Throws, so any use of a scan session by the service fails the test.
         */
        @NotNull public DiscoveryListener getScanSession() { throw new UnsupportedOperationException(); }
        /**
         * A scanner knows only the id equal to its target.
         */
        public boolean isDeviceKnown(@NotNull String deviceId) { return target.equals(deviceId); }
        public void removeDriver(@NotNull Driver driver) { }
        public boolean hasDriver(@NotNull Driver driver) { return false; }
        public void addDriver(@NotNull Driver driver) { }
        public boolean isReady() { return true; }
        public int getFoundCount() { return 0; }
        public boolean scanAll() { return markedScanning; }
        public void setScanning(boolean scanning) { this.markedScanning = scanning; }
        public void setTimeout(int timeout) { }
        public int getTimeout() { return 0; }
        public boolean scanFor(@NotNull String deviceId) { return false; }
    }

    @Test
    public void discoveryStartsWithTheFirstScannerEndsWithTheLastAndTimesOutAfterAMinute() {
        WearableConfig config = new WearableConfig(RuntimeEnvironment.getApplication());
        DiscoveryService service = new DiscoveryService(new DeviceRegistry(config, Collections.emptyMap()), config);
        FakeScanner a = new FakeScanner("PO3");
        FakeScanner b = new FakeScanner("BP5");
        service.addScanner(a);
        service.addScanner(b);
        List<String> events = new ArrayList<>();
        DiscoveryListener listener = new DiscoveryListener() {
            public void onDiscoveryStart(@NotNull DiscoveryService s) { events.add("start"); }
            public void onDiscoveryStatusUpdate(@NotNull DiscoveryService s) { events.add("update"); }
            public void onDiscoveryStop(@NotNull DiscoveryService s) { events.add("stop"); }
        };
        service.getListeners().addObserver(listener);

        // Each flag is set before its callback, so the service sees the scanner in the state that
        // the callback reports.
        a.scanning = true;
        service.onDiscoveryStart(a);
        b.scanning = true;
        service.onDiscoveryStart(b);
        b.scanning = false;
        service.onDiscoveryStop(b);
        // The first scanner to start gives start. b's start and b's stop, while a is still
        // scanning, each give only an update.
        assertEquals(List.of("start", "update", "update"), events);
        assertTrue(service.getDiscoveryStarted());

        // Idling 60 s fires the timeout: it emits stop and stops a once, since a still scans, and
        // leaves b, already idle, with no stop call.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(List.of("start", "update", "update", "stop"), events);
        assertEquals(1, a.stops);
        assertEquals(0, b.stops);
        assertFalse(service.getDiscoveryStarted());
    }

    @Test
    public void theScanForMissingDevicesGoesOnPastAModelThatNoScannerServes() {
        WearableConfig config = new WearableConfig(RuntimeEnvironment.getApplication());
        for (DriverInfo model : List.of(DriverInfo.KA, DriverInfo.THERMOMETER)) {
            // Each configured device is built from the model's name and type. KA has no scanner in
            // this service; only the thermometer target has one.
            config.getConfiguredDevices().add(new ConfiguredDevice(new DeviceMetadata(model.name() + "-1", "", model.name(), "", "", model.getType())));
        }
        DiscoveryService service = new DiscoveryService(new DeviceRegistry(config, Collections.emptyMap()), config);
        FakeScanner thermometers = new FakeScanner(DriverInfo.THERMOMETER.getTarget());
        service.addScanner(thermometers);

        // the periodic scan's task: a throw here would end its timer for good
        service.scanForMissingDevices();
        // The flag set through setScanning shows that the service reached the thermometer scanner
        // despite the KA device.
        assertTrue(thermometers.markedScanning);
    }
}
