/*
 * Checks that a battery report sent through the shared device manager reaches a device registered
 * with the BP550BT driver only when the report names that device's model. The listener proxy
 * answers hashCode and equals by identity and ignores every other call.
 */
package com.brirotro.sdk.ihealth;

import static org.junit.Assert.assertEquals;

import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.ellelor.communication.manager.iHealthDevicesManager;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Bp550BtDriverTest {

  @Test
  public void reportsOfItsModelReachTheRegisteredDevice() {
    IDeviceListener listener = (IDeviceListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {IDeviceListener.class},
        (p, m, a) -> m.getName().equals("hashCode") ? System.identityHashCode(p)
            : m.getName().equals("equals") ? (Object) (p == a[0]) : null);
    Bp550BtDriver driver = new Bp550BtDriver(RuntimeEnvironment.getApplication(), listener);
    Bp550BtDevice device = new Bp550BtDevice("KN-550BT", "AABBCCDDEE55", 0);
    driver.addDevice(device);

    iHealthDevicesManager.getInstance().notifyDevice("AABBCCDDEE55", "KN-550BT", "battery_bp", "{\"battery\":64}");
    assertEquals(64, device.getBattery());

    // Same address but model BP5: the report is not routed to this device, so its battery stays
    // 64.
    iHealthDevicesManager.getInstance().notifyDevice("AABBCCDDEE55", "BP5", "battery_bp", "{\"battery\":12}");
    assertEquals(64, device.getBattery());
  }
}
