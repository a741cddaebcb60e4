/*
 * Scans for a KD-5811BT through DirectBleDeviceManager using the legacy LeScanCallback shadows,
 * then tries to connect. The device must be reported as found and not bound, on the strength of
 * its advertised service. The connect attempt must end in onConnectFail.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ellelor.sdk.controller.DeviceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectBleDeviceManagerTest {

  @Test
  public void aKd5811btIsFoundByItsServiceButNotConnectedWithoutLicence() {
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    DeviceController.getInstance().init(app);
    List<String> events = new ArrayList<>();
    DirectBleDeviceManager manager = DirectBleDeviceManager.getInstance();
    manager.init(app, new DirectBleDeviceCallback() {
      @Override public void onScanResult(String mac, String name, int rssi, Map<String, Object> advData) {
        events.add("found " + name + " " + mac + " " + advData.get("isBound"));
      }
      @Override public void onConnectFail(String mac, String name) { events.add("refused " + name + " " + mac); }
    });

    manager.startScan("KD-5811BT");
    BluetoothDevice monitor = adapter.getRemoteDevice("A4:C1:38:00:00:05");
    shadowOf(monitor).setName("KD-5811BT 05");
    // One advertising structure: length 3, type 0x03 (complete list of 16-bit service UUIDs), and
    // 0x1810, the Blood Pressure service, in little-endian order.
    byte[] advertisesBloodPressure = {3, 0x03, 0x10, 0x18};
    // Every registered legacy scan callback gets the result, so it does not matter which one the
    // manager registered.
    for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
      scan.onLeScan(monitor, -55, advertisesBloodPressure);
    }
    manager.stopScan();
    // The address is given without colons, as the scan reported it.
    manager.connect("A4C138000005", "KD-5811BT");
    assertEquals(List.of("found KD-5811BT A4C138000005 false", "refused KD-5811BT A4C138000005"), events);
  }
}
