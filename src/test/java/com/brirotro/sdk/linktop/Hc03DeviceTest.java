/*
 * Tests the HC03 device of the Linktop driver. A pressure measurement must wait for the battery
 * report before the shared health monitor starts measuring, and ECG heart rate values are taken
 * only after a signal quality report. setUp builds a device from a scan result with no scan
 * record, using a listener proxy that ignores every call.
 */
package com.brirotro.sdk.linktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.brirotro.sdk.health.HealthMonitor;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import java.lang.reflect.Proxy;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Hc03DeviceTest {
  private Hc03Device device;

  @Before
  public void setUp() {
    Context ctx = RuntimeEnvironment.getApplication();
    IDeviceListener listener = (IDeviceListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {IDeviceListener.class}, (p, m, a) -> null);
    new LinktopDriver(ctx, listener).setContext(ctx);
    ScanResult result = new ScanResult(
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03"), null, -60, 0L);
    device = new Hc03Device(ctx, result);
    device.setInfo(DriverInfo.LINKTOP);
  }

  @Test
  public void pressureStartWaitsForTheBatteryReportThenGivesTheResult() {
    device.connect();
    device.setMeasureCategory(DriverInfo.MeasureCategory.PRESSURE);
    device.start();
    // start alone does not begin the measurement while no battery level is known.
    assertFalse(HealthMonitor.getInstance().isMeasuring());

    device.onBatteryReported(80);
    assertEquals(80, device.getBattery());
    // The battery report both stores the level and lets the pending pressure measurement start on
    // the shared monitor.
    assertTrue(HealthMonitor.getInstance().isMeasuring());

    device.onBloodPressure(121, 79, 64);
    assertEquals(121, device.getParams().get(ParamName.BP_SYSTOLIC).getValue());
    assertEquals(79, device.getParams().get(ParamName.BP_DIASTOLIC).getValue());
    assertEquals(64, device.getParams().get(ParamName.HR).getValue());
  }

  @Test
  public void ecgValuesCountOnlyOnceTheSignalIsGood() {
    // Before any signal quality report, the heart rate from this ECG value is dropped; a quality
    // of 0 then lets 72 through.
    device.onEcgKeyValue(65536, 70);
    assertNull(device.getParams().get(ParamName.HR));
    device.onSignalQuality(0);
    device.onEcgKeyValue(65536, 72);
    assertEquals(72, device.getParams().get(ParamName.HR).getValue());
  }
}
