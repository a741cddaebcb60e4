/*
 * Checks, under Robolectric, how a Driver handles its devices. A linked device added to a driver
 * is asked to connect, and once it reports the connection it is started and marked CONNECTED. An
 * unlinked device is left untouched. A time-limited measure that never ends raises a timeout error
 * and stops the device. FakeDevice records each command the driver issues in place of real
 * hardware, and FakeDriver is the smallest concrete Driver, acting as its own device listener.
 */
package com.dorsaza.app.digistatgateway.wearable.core.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.measure.TimeLimitedMeasureWithTimeout;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {

    /** A device that records the driver's commands. */
    static class FakeDevice extends Device {
        /**
         * start() can be called off the test thread (the first test waits on a latch for it), so
         * the call log is a copy-on-write list the test thread can read while it is being written.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Released by start(), so a test can block until an asynchronous start has happened
         * instead of sleeping.
         */
        final CountDownLatch started = new CountDownLatch(1);

        FakeDevice(String mac) {
            super(mac, -50);
            // Gives the device the same DriverInfo that FakeDriver reports for itself.
            setInfo(DriverInfo.GENERIC_DEVICE);
        }

        @Override public void connect() { calls.add("connect"); }
        @Override public void disconnect() { calls.add("disconnect"); }
        @Override public void start() { calls.add("start"); started.countDown(); }
        @Override public void stop() { calls.add("stop"); }
    }

    /**
     * Returning this from getDeviceListener compiles because Driver implements IDeviceListener, so
     * device events come back into the driver's own handling.
     */
    static class FakeDriver extends Driver {
        FakeDriver(Context ctx) { super(ctx); }

        @NotNull @Override public DriverInfo getDriverInfo() { return DriverInfo.GENERIC_DEVICE; }
        @Override public void configure(@NotNull DriverInfo info) { }
        @NotNull @Override public IDeviceListener getDeviceListener() { return this; }
    }

    @Test
    public void aLinkedOnlineDeviceIsConnectedThenStartedWhenItReportsTheConnection() throws Exception {
        FakeDriver driver = new FakeDriver(RuntimeEnvironment.getApplication());
        FakeDevice device = new FakeDevice("AA:BB");
        // Only linked devices are driven; the second test leaves this unset to show the other
        // branch.
        device.setLinked(true);

        driver.addDevice(device);
        // Adding the device triggers connect at once, but not yet start.
        assertEquals(List.of("connect"), device.calls);
        assertTrue(driver.containsDevice("AA:BB"));

        // Simulates the hardware's connection report. The device may be started asynchronously, so
        // the test waits on the latch (up to 5 seconds) rather than checking calls straight away.
        device.notifyOnDeviceConnected();
        assertTrue(device.started.await(5, TimeUnit.SECONDS));
        assertEquals(Device.Status.CONNECTED, device.getStatus());
    }

    @Test
    public void anUnlinkedDeviceIsNeitherConnectedNorUpdated() {
        FakeDriver driver = new FakeDriver(RuntimeEnvironment.getApplication());
        FakeDevice device = new FakeDevice("CC:DD");

        driver.addDevice(device);
        device.notifyOnDeviceConnected();

        // Neither addDevice nor the connection report produced a command, and the status stays at
        // FOUND.
        assertTrue(device.calls.isEmpty());
        assertEquals(Device.Status.FOUND, device.getStatus());
        assertFalse(device.isConnected());
    }

    @Test
    public void aTimedMeasureReportsATimeoutAndStopsTheDevice() {
        FakeDevice device = new FakeDevice("EE:FF");
        device.setLinked(true);
        List<Integer> errors = new CopyOnWriteArrayList<>();
        // Only the error callback records anything; the other three are no-ops.
        device.getMeasureObservers().attach(new com.brirotro.sdk.device8.DeviceMeasureListener() {
            public void onDeviceMeasureStarted(@NotNull Device d) { }
            public void onDeviceMeasure(@NotNull Device d) { }
            public void onDeviceMeasureStopped(@NotNull Device d) { }
            public void onDeviceMeasureError(@NotNull Device d, int code, @NotNull String msg) { errors.add(code); }
        });

        // Time advances only when the main looper is idled by hand. Idling 29 seconds produces no
        // error, and two more seconds produce error 408 and a stop, so the expiry falls between 29
        // and 31 seconds of looper time.
        device.measure(new TimeLimitedMeasureWithTimeout(0, 30));
        device.notifyOnDeviceMeasureStarted();
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(errors.isEmpty());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of(408), errors);
        assertTrue(device.calls.contains("stop"));
    }
}
