/*
 * Checks under Robolectric that ConnectionManager2's scan reports the first sighting of an address
 * through onConnected and a later sighting of that address through onDisconnected. It should keep
 * one peripheral per address and remove its LE scan callback once stopped. The test records these
 * two callbacks as "new" and "again" events.
 */
package com.brirotro.sdk.ble2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManager2Test {

  @Test
  public void scanReportsANewPeripheralOnceAndKeepsIt() {
    ConnectionManager2.initialize(RuntimeEnvironment.getApplication());
    ConnectionManager2 manager = ConnectionManager2.getInstance();
    // The manager comes from getInstance, so peripherals may remain from earlier runs. Clearing
    // them keeps the final count down to this test's one device.
    manager.clearPeripherals();
    final List<String> events = new ArrayList<>();
    manager.startScan(new ConnectionStateListener() {
      @Override
      public void onConnected(BleDevice2 device) {
        events.add("new " + device.getAddress());
      }

      @Override
      public void onDisconnected(BleDevice2 device) {
        events.add("again " + device.getAddress());
      }
    });
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // The scan must have registered a single LeScanCallback. The test takes it and feeds sightings
    // to it by hand instead of through a radio.
    BluetoothAdapter.LeScanCallback scanner = shadowOf(adapter).getSingleLeScanCallback();
    BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    // Two sightings of the same address differ only in RSSI, and both carry empty advertisement
    // bytes. The first must be reported as new and the second as a repeat.
    scanner.onLeScan(device, -50, new byte[0]);
    scanner.onLeScan(device, -52, new byte[0]);
    manager.stopScan();

    assertEquals(2, events.size());
    assertEquals("new 00:11:22:33:44:55", events.get(0));
    assertEquals("again 00:11:22:33:44:55", events.get(1));
    assertEquals(1, manager.getPeripherals().size());
    // No callbacks remain, showing that stopScan unregistered the one that startScan added.
    assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
  }
}
