/*
 * Drives IHealthDiscovery by hand: a Bg5Driver is registered, scanFor starts a scan for its
 * target, and the test then calls the discovery's scan callback directly with results. The
 * DiscoveryListener records start, stop and error events in events and found devices in found, so
 * the assertions can check which results became devices and in what order the scan was reported.
 */
package com.brirotro.sdk.device4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.device5.Bg5Device;
import com.brirotro.sdk.device5.Bg5Driver;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IHealthDiscoveryTest {
  private final List<String> events = new ArrayList<>();
  private final List<Device> found = new ArrayList<>();

  private final DiscoveryListener listener = new DiscoveryListener() {
    @Override public void onDiscoveryStart(IScanner scanner) { events.add("start"); }
    @Override public void onDiscoveryStop(IScanner scanner) { events.add("stop"); }
    @Override public void onDeviceFound(Driver driver, Device device) { found.add(device); }
    @Override public void onDiscoveryError(IScanner scanner, int errorCode, String message) { events.add("error " + message); }
  };

  /**
   * Builds an IDeviceListener that ignores every callback: hashCode and equals answer by identity
   * so the proxy compares consistently, and every other method returns null.
   */
  private static IDeviceListener noListener() {
    return (IDeviceListener) Proxy.newProxyInstance(IDeviceListener.class.getClassLoader(),
        new Class<?>[] {IDeviceListener.class}, (proxy, method, args) ->
            method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : null);
  }

  @Test
  public void scannedGlucometerBecomesADeviceOfItsRegisteredDriver() {
    IHealthDiscovery discovery = new IHealthDiscovery(listener);
    discovery.addDriver(new Bg5Driver(RuntimeEnvironment.getApplication(), noListener()));
    assertTrue(discovery.scanFor(DriverInfo.BG5.getTarget()));
    discovery.getCallback().onScanDevice("AABBCCDDEE30", "BG5", 0);
    // A BP5 result has no matching driver in this discovery, so it must not produce a device; only
    // the BG5 result above does.
    discovery.getCallback().onScanDevice("AABBCCDDEE31", "BP5", 0);
    discovery.getCallback().onScanFinish();
    assertEquals(1, found.size());
    assertTrue(found.get(0) instanceof Bg5Device);
    assertEquals(DriverInfo.BG5, found.get(0).getInfo());
    // Start must be the first event; stop only has to appear somewhere, after onScanFinish.
    assertEquals("start", events.get(0));
    assertTrue(events.contains("stop"));
  }

  @Test
  public void unsupportedTypesAreRefused() {
    IHealthDiscovery discovery = new IHealthDiscovery(listener);
    // Both the discovery and the factory reject a type they do not handle by throwing
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> discovery.scanFor("R813"));
    assertThrows(IllegalArgumentException.class, () -> DeviceFactory.Companion.createDevice("XYZ", "AA", 0));
  }
}
