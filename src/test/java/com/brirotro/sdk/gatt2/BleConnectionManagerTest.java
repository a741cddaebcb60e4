/*
 * Checks that gatt2's BleConnectionManager opens a GATT for the first connect request and makes
 * later ones wait. requestConnect returns true when it starts a connection and false when the
 * request is queued, and hasGatt tells which addresses have a GATT. The ble4 manager of the same
 * name is initialized with the context first.
 */
package com.brirotro.sdk.gatt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionManagerTest {

  private static DeviceConnection connection(Context ctx, String mac) {
    BTDeviceInfo info = new BTDeviceInfo();
    info.setMacAddress(mac);
    // Each connection wraps a device info carrying only the MAC address, in Sync mode.
    return new DeviceConnection(ctx, info, ConnectMode.Sync);
  }

  @Test
  public void firstRequestOpensAGattOthersWaitInTheQueue() {
    Context ctx = RuntimeEnvironment.getApplication();
    com.brirotro.sdk.ble4.BleConnectionManager.getInstance().initialize(ctx);
    BleConnectionManager manager = BleConnectionManager.getInstance();
    DeviceConnection first = connection(ctx, "AA:BB:CC:DD:EE:01");

    assertTrue(manager.requestConnect("AA:BB:CC:DD:EE:01", first));
    // The connection attempt runs on the main looper, so the test idles it before checking the
    // GATT and the Connecting state.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(manager.hasGatt("AA:BB:CC:DD:EE:01"));
    assertEquals(ConnectionState.Connecting, first.getConnectionState());

    DeviceConnection second = connection(ctx, "AA:BB:CC:DD:EE:02");
    assertFalse(manager.requestConnect("AA:BB:CC:DD:EE:02", second));
    // A repeated request for the second device, with the address in lowercase, is also expected to
    // wait, and that device still has no GATT.
    assertFalse(manager.requestConnect("aa:bb:cc:dd:ee:02", connection(ctx, "AA:BB:CC:DD:EE:02")));
    assertFalse(manager.hasGatt("AA:BB:CC:DD:EE:02"));
  }
}
