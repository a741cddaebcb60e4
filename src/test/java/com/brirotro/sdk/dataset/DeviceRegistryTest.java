/*
 * Checks that DeviceRegistry, built with a map from driver target to driver, links a demo device
 * by marking it linked and handing it to that driver. The test also checks that the device then
 * shows in every registry lookup, and that unlinking undoes all of these.
 */
package com.brirotro.sdk.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirotro.sdk.demo.GenericDemoDriver;
import com.brirotro.sdk.demo.VitalsDemoDevice;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.manager.WearableConfig;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {

    @Test
    public void aLinkedDeviceIsHeldByItsDriverAndListedUntilItIsUnlinked() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The proxy listener answers hashCode and equals by identity and returns null for every
        // other call, so it can sit in hashed collections while ignoring device callbacks.
        IDeviceListener ignored = (IDeviceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IDeviceListener.class}, (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? proxy == args[0] : null);
        Driver driver = new GenericDemoDriver(ctx, ignored);
        // The map is keyed by the generic demo target, which is the target of the device below, so
        // linking routes the device to this driver.
        DeviceRegistry registry = new DeviceRegistry(new WearableConfig(ctx), Map.of(DriverInfo.ASCOM_UMS_DEMO_GENERIC.getTarget(), driver));
        VitalsDemoDevice device = new VitalsDemoDevice("DEMO_GENERIC_1");
        device.setInfo(DriverInfo.ASCOM_UMS_DEMO_GENERIC);

        registry.linkDevice(device);
        assertTrue(device.getLinked());
        assertTrue(driver.containsDevice("DEMO_GENERIC_1"));
        assertEquals(List.of(device), registry.getLinkedDevices());
        assertEquals(List.<Device>of(device), registry.getDevices());
        // A lookup by the target string returns the very same instance, not a copy.
        assertSame(device, registry.getDevice("ASCOM_UMS_DEMO_GENERIC"));
        assertEquals(List.<Device>of(device), registry.getDevicesByTarget("ASCOM_UMS_DEMO_GENERIC", true));

        // Unlinking clears the flag, removes the serial from the driver and empties both the
        // linked list and the full device list.
        registry.unlinkDevice(device);
        assertFalse(device.getLinked());
        assertFalse(driver.containsDevice("DEMO_GENERIC_1"));
        assertTrue(registry.getLinkedDevices().isEmpty());
        assertTrue(registry.getDevices().isEmpty());
    }
}
