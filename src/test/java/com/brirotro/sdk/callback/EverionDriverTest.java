/*
 * Checks EverionDriver's connection timeout. For a linked device that is still not connected, the
 * listener hears error 408 with "cannot connect" from another thread, and the device is kept. For
 * a connected device that has reported no battery level, the device is removed and no further
 * error is raised. The listener is a dynamic proxy that records only onDeviceConnectionError.
 */
package com.brirotro.sdk.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EverionDriverTest {

    /**
     * A copy-on-write list, because the dispatcher's thread adds to it while the test thread polls
     * it.
     */
    private final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A listener that notes every connection error it hears. */
    private final IDeviceListener listener = (IDeviceListener) Proxy.newProxyInstance(
            IDeviceListener.class.getClassLoader(), new Class<?>[]{IDeviceListener.class},
            (proxy, method, args) -> {
                // hashCode and equals answer by identity so the driver can keep the proxy in
                // collections. The error case has no break and falls through to return null, as do
                // all other methods.
                switch (method.getName()) {
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    // The second and third arguments are joined with a space, giving the expected
                    // "408 cannot connect".
                    case "onDeviceConnectionError": heard.add(args[1] + " " + args[2]);
                    default: return null;
                }
            });

    private static Device wearable(String serial) {
        // The four lifecycle methods are empty, so any call the driver makes on them has no
        // effect.
        Device device = new Device("C0:FF:EE:00:11:22", -60) {
            public void connect() { }
            public void disconnect() { }
            public void start() { }
            public void stop() { }
        };
        // The serial is the key in getDevices, as the containsKey checks show, and both fields are
        // set before addDevice.
        device.setSerial(serial);
        device.setLinked(true);
        return device;
    }

    @Test
    public void aWearableStillUnconnectedAtTheTimeoutReports408AndASilentOneIsDropped() throws Exception {
        EverionDriver driver = new EverionDriver(RuntimeEnvironment.getApplication(), listener);
        Device device = wearable("SN-1");
        driver.addDevice(device);

        driver.onConnectionTimeout(device);
        // Device events reach listeners on the dispatcher's own thread.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) Thread.sleep(20);
        assertEquals(List.of("408 cannot connect"), heard);
        assertTrue(driver.getDevices().containsKey("SN-1"));

        // Connected, but it never reported a battery level: the driver lets it go.
        device.setStatus(Device.Status.CONNECTED);
        driver.onConnectionTimeout(device);
        assertFalse(driver.getDevices().containsKey("SN-1"));
        // Still one event: the second timeout removes the device without reporting another error.
        assertEquals(1, heard.size());
    }
}
