/*
 * Checks R813Device's handling of weight frames and R813Driver's removal of devices on disconnect.
 * Scales are built from ScanResults for fixed addresses, and the private gattCallback is read by
 * reflection so frames can be injected as if notified.
 */
package com.brirotro.sdk.device9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class R813Test {
  private final Context ctx = RuntimeEnvironment.getApplication();

  private R813Device scale(String mac) {
    BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    return new R813Device(ctx, new ScanResult(bt, null, -60, 0L));
  }

  /**
   * Fails with NoSuchFieldException if R813Device no longer declares a field named gattCallback.
   */
  private static R813DataListener callbacks(R813Device dev) throws Exception {
    Field field = R813Device.class.getDeclaredField("gattCallback");
    field.setAccessible(true);
    return (R813DataListener) field.get(dev);
  }

  /**
   * A listener whose callbacks do nothing; hashCode and equals answer by identity.
   */
  private static IDeviceListener noListener() {
    return (IDeviceListener) Proxy.newProxyInstance(IDeviceListener.class.getClassLoader(),
        new Class<?>[] {IDeviceListener.class}, (proxy, method, args) ->
            method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : null);
  }

  @Test
  public void indicatedFrameGivesTheWeightInHundredthsOfAKilogram() throws Exception {
    R813Device dev = scale("AA:BB:CC:DD:EE:01");
    // The serial is the address without colons.
    assertEquals("AABBCCDDEE01", dev.getSerial());
    byte[] frame = new byte[14];
    frame[11] = 0x10;
    frame[12] = 0x27;
    // A 13-byte frame is one byte short and produces no weight.
    callbacks(dev).onDataReceived(null, new byte[13]);
    assertNull(dev.getParams().get(ParamName.WEIGHT));
    // Bytes 11 and 12 read little-endian give 0x2710, which is 10000 hundredths, so 100.0 kg.
    callbacks(dev).onDataReceived(null, frame);
    assertEquals(100.0f, (Float) dev.getParams().get(ParamName.WEIGHT).getValue(), 0.001f);
  }

  @Test
  public void disconnectOfOneScaleClearsEveryDeviceOfTheDriver() throws Exception {
    R813Driver driver = new R813Driver(ctx, noListener());
    R813Device first = scale("AA:BB:CC:DD:EE:01");
    R813Device second = scale("AA:BB:CC:DD:EE:02");
    // Only the first scale is linked, yet the driver drops both after its disconnect.
    first.setLinked(true);
    driver.addDevice(first);
    driver.addDevice(second);
    assertEquals(2, driver.getDeviceCount());
    first.notifyOnDeviceDisconnected();
    // The device's observer hands events to the driver on its own thread.
    for (int i = 0; i < 200 && driver.getDeviceCount() > 0; i++) Thread.sleep(10);
    assertEquals(0, driver.getDeviceCount());
  }
}
