/*
 * Feeds JSON action strings straight into Bg5sDevice and Bg5Device through handleAction and reads
 * back battery and glycemia, then drives Bg5Driver's connection callback with numeric states to
 * check the status each maps to. No Bluetooth hardware is involved; each device is built from a
 * type, a MAC address and 0.
 */
package com.brirotro.sdk.device5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BgDeviceTest {
  private static IDeviceListener noListener() {
    return (IDeviceListener) Proxy.newProxyInstance(IDeviceListener.class.getClassLoader(),
        new Class<?>[] {IDeviceListener.class}, (proxy, method, args) ->
            method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : null);
  }

  @Test
  public void bg5sResultAndStatusInfoBecomeGlycemiaAndBattery() {
    Bg5sDevice dev = new Bg5sDevice("BG5S", "AA:BB:CC:DD:EE:20", 0);
    dev.handleAction("action_get_status_info", "{\"info_battery_level\": 80}");
    dev.handleAction("action_result", "{\"result_value\": 110}");
    // A result without result_value must leave the earlier glycemia of 110 in place rather than
    // clear or overwrite it.
    dev.handleAction("action_result", "{\"no_value\": 1}");
    assertEquals(80, dev.getBattery());
    assertEquals(110, dev.getParams().get(ParamName.GLYCEMIA).getValue());
    // The device was built with type BG5S and reports S as its version.
    assertEquals("S", dev.getVersion());
  }

  @Test
  public void bg5ResultBecomesGlycemiaAndContextAddsNothing() {
    Bg5Device dev = new Bg5Device("BG5", "AA:BB:CC:DD:EE:21", 0);
    // The meal context is accepted but sets no glycemia parameter, so the lookup below returns
    // null.
    dev.handleAction("action_measurement_context", "{\"meal\": 1}");
    assertNull(dev.getParams().get(ParamName.GLYCEMIA));
    dev.handleAction("action_battery", "{\"battery\": 55}");
    dev.handleAction("action_measurement_result", "{\"result_value\": 95}");
    assertEquals(55, dev.getBattery());
    assertEquals(95, dev.getParams().get(ParamName.GLYCEMIA).getValue());
  }

  @Test
  public void driverMapsTheLibraryConnectionStatesOntoItsDevice() {
    Bg5Driver driver = new Bg5Driver(RuntimeEnvironment.getApplication(), noListener());
    Bg5Device dev = new Bg5Device("BG5", "AA:BB:CC:DD:EE:22", 0);
    dev.setLinked(true);
    driver.addDevice(dev);
    String mac = dev.getSerial();

    // A connection that completes after a disconnect was asked for is torn down, not announced.
    // (Asked first: told on its executor that the device disconnected, the driver drops it.)
    dev.disconnect();
    driver.getCallback().onDeviceConnectionStateChange(mac, "BG5", 1, 0, null);
    // Status falls back to FOUND and the disconnected flag is cleared, so the next connection is
    // handled normally.
    assertEquals(Device.Status.FOUND, dev.getStatus());
    assertFalse(dev.getDisconnected());

    // With no disconnect pending, state 1 now yields CONNECTED and state 2 below yields
    // DISCONNECTED.
    driver.getCallback().onDeviceConnectionStateChange(mac, "BG5", 1, 0, null);
    assertEquals(Device.Status.CONNECTED, dev.getStatus());
    driver.getCallback().onDeviceConnectionStateChange(mac, "BG5", 2, 0, null);
    assertEquals(Device.Status.DISCONNECTED, dev.getStatus());
  }
}
