/*
 * Tests a discovery scanner together with the CMed driver by feeding it hand-built scan results,
 * and tests how the Bluetooth medical device parses characteristic values. advertisement packs a
 * device name into a raw advertising record, and devices the scanner reports land in found through
 * discoveryListener. The last test reaches the device's private GATT callback by reflection and
 * checks the parameters and battery level that raw characteristic bytes turn into.
 */
package com.brirotro.sdk.health2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import com.brirotro.sdk.discovery.CosinussDiscovery;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CMedTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Filled by discoveryListener; JUnit makes a new test instance per test, so each test starts
   * with it empty.
   */
  private final List<Device> found = new ArrayList<>();

  private final DiscoveryListener discoveryListener = new DiscoveryListener() {
    @Override public void onDiscoveryStart(IScanner scanner) {}
    @Override public void onDiscoveryStop(IScanner scanner) {}
    @Override public void onDeviceFound(Driver driver, Device device) { found.add(device); }
    @Override public void onDiscoveryError(IScanner scanner, int errorCode, String message) {}
  };

  /**
   * Builds a listener that does nothing: hashCode and equals follow object identity, so the proxy
   * can be compared or kept in hashed collections, and every other call returns null.
   */
  private static IDeviceListener noListener() {
    return (IDeviceListener) Proxy.newProxyInstance(IDeviceListener.class.getClassLoader(),
        new Class<?>[] {IDeviceListener.class}, (proxy, method, args) ->
            method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : null);
  }

  private static ScanResult advertisement(String mac, String name) throws Exception {
    byte[] nameBytes = name.getBytes();
    // One advertising data structure: a length byte, a type byte, then the name. The length counts
    // the type byte plus the name, so "CMED-one" gives a 10-byte record starting with 9.
    byte[] record = new byte[nameBytes.length + 2];
    record[0] = (byte) (nameBytes.length + 1);
    // 0x09 is the Complete Local Name type of the Bluetooth advertising format.
    record[1] = 0x09;
    System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
    // parseFromBytes is not public, so it is opened by reflection and invoked with a null target
    // as a static method.
    Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
    parse.setAccessible(true);
    return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
        (ScanRecord) parse.invoke(null, (Object) record), -50, 0L);
  }

  @Test
  public void cmedAdvertisementIsReportedAsANewDeviceOfTheCmedDriver() throws Exception {
    CosinussDiscovery discovery = new CosinussDiscovery(ctx, discoveryListener);
    discovery.addDriver(new CMedDriver(ctx, noListener()));
    discovery.setScanning(true);
    // Only the CMed-named advertisement is reported, and its serial is the MAC address without its
    // colons.
    discovery.getScanCallback().onBatchScanResults(Arrays.asList(
        advertisement("AA:BB:CC:DD:EE:01", "CMED-one"), advertisement("AA:BB:CC:DD:EE:02", "other")));
    assertEquals(1, found.size());
    assertEquals("AABBCCDDEE01", found.get(0).getSerial());
    assertEquals(DriverInfo.CMED, found.get(0).getInfo());
  }

  @Test
  public void scanResultsAreDroppedUntilTheDriverIsRegisteredAndTheScanRuns() throws Exception {
    CosinussDiscovery discovery = new CosinussDiscovery(ctx, discoveryListener);
    discovery.setScanning(true);
    // This batch arrives while the scan runs but before any driver is registered. The second
    // arrives after the driver is added but with scanning off. Neither may report a device.
    discovery.getScanCallback().onBatchScanResults(
        Collections.singletonList(advertisement("AA:BB:CC:DD:EE:01", "cmed")));
    discovery.addDriver(new CMedDriver(ctx, noListener()));
    discovery.setScanning(false);
    discovery.getScanCallback().onBatchScanResults(
        Collections.singletonList(advertisement("AA:BB:CC:DD:EE:01", "cmed")));
    assertEquals(0, found.size());
  }

  @Test
  public void scannerTakesOnlyTheDriverAndScansOfItsOwnTarget() {
    CosinussDiscovery discovery = new CosinussDiscovery(ctx, discoveryListener);
    // A driver of another target is rejected with IllegalArgumentException and leaves the scanner
    // with no driver.
    assertThrows(IllegalArgumentException.class,
        () -> discovery.addDriver(new com.brirotro.sdk.device9.R813Driver(ctx, noListener())));
    assertFalse(discovery.scanFor(DriverInfo.R813.getTarget()));
    assertEquals(null, discovery.getDriver());
  }

  @Test
  public void sensorCharacteristicsBecomeHeartRateIntervalsSpo2TemperatureAndBattery() throws Exception {
    BluetoothMedDevice dev = new BluetoothMedDevice(ctx, advertisement("AA:BB:CC:DD:EE:03", "cmed"));
    // gattCallback is private, so it is read by reflection to feed characteristic values straight
    // in; the characteristic argument is passed as null.
    Field field = BluetoothMedDevice.class.getDeclaredField("gattCallback");
    field.setAccessible(true);
    GattCallbackBase callbacks = (GattCallbackBase) field.get(dev);

    // 8-bit heart rate 72 with one RR interval of 1024/1024 s
    callbacks.onHeartRateReceived(null, new byte[] {0x10, 72, 0x00, 0x04});
    // SpO2 98 and pulse rate 70 as 16-bit floats
    callbacks.onPulseOximetryReceived(null, new byte[] {0x00, 0x62, 0x00, 0x46, 0x00});
    // 98.6 degrees Fahrenheit as a 32-bit float (mantissa 986, exponent -1)
    callbacks.onTemperatureReceived(null, new byte[] {0x01, (byte) 0xDA, 0x03, 0x00, (byte) 0xFF});
    callbacks.onBatteryReceived(null, new byte[] {80});

    assertEquals(72, dev.getParams().get(ParamName.HR).getValue());
    // The RR interval of 1024/1024 s is reported in milliseconds as 1000.
    assertEquals(Collections.singletonList(1000), dev.getParams().get(ParamName.RRIArray).getValue());
    assertEquals(98, dev.getParams().get(ParamName.SPO2).getValue());
    // 98.6 °F converts to (98.6 − 32) × 5 / 9 = 37.0 °C, checked within 0.01.
    assertEquals(37.0f, (Float) dev.getParams().get(ParamName.BODY_TEMP).getValue(), 0.01f);
    assertEquals(80, dev.getBattery());
  }
}
