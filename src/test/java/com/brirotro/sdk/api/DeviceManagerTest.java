/*
 * Robolectric tests for DeviceManager's search and sync paths over a shadowed adapter. Each test
 * turns on the BLE feature and the adapter and initialises the manager; after each test the sync
 * service and search are stopped, since the managers are singletons. advertise() plays one
 * advertisement into the single LE scan callback and runs the scan handler's looper. The tests
 * cover filtering a search by device type, connecting a registered device when the scan finds it,
 * and stopping and restarting when Bluetooth goes off and on again.
 */
package com.brirotro.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brirotro.sdk.ble.handler.GattClientManager;
import com.brirotro.sdk.ble.handler.ScanController;
import com.brirotro.sdk.ble.handler.SyncService;
import com.brirotro.sdk.ble4.BleConnectionManager;
import com.brirotro.sdk.bluetooth3.ConnectionConfig;
import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.bluetooth3.ProtocolStandard;
import com.pridevan.plugin.ble.data.BTDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

  private BluetoothAdapter adapter;

  @Before
  public void bluetoothOn() {
    Context ctx = RuntimeEnvironment.getApplication();
    // init succeeds only when the BLE feature is declared, so it is turned on before init.
    shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    assertTrue(DeviceManager.getInstance().init(ctx));
    // The adapter is taken from the connection manager so that the shadow set up here is the one
    // the scanner uses.
    adapter = BleConnectionManager.getInstance().getAdapter();
    shadowOf(adapter).setEnabled(true);
    // Both are set because the code may check either the enabled flag or the adapter state.
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
  }

  @After
  public void stop() {
    DeviceManager.getInstance().stopSyncService();
    DeviceManager.getInstance().stopSearch();
  }

  /** The adapter reports an advertisement, as a device in range would. */
  private BluetoothDevice advertise(String mac, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(mac);
    shadowOf(device).setName(name);
    // Exactly one scan callback must be registered, which also proves a scan is running.
    assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    // A flags-only advertisement: devices here are told apart by the name set on the shadow
    // device.
    shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[] {0x02, 0x01, 0x06});
    // Scan results are handled on the scan controller's own looper, which must run before the
    // results reach the callbacks.
    shadowOf(ScanController.getHandler(ScanController.getInstance()).getLooper()).idle();
    return device;
  }

  @Test
  public void searchReportsTheDevicesOfTheRequestedTypeOnly() {
    final List<BTDeviceInfo> found = new ArrayList<>();
    com.brirotro.sdk.bluetooth3.ScanFilter2 filter = new com.brirotro.sdk.bluetooth3.ScanFilter2();
    List<DeviceType> types = new ArrayList<>();
    types.add(DeviceType.Thermometer);
    filter.setDeviceTypes(types);
    assertTrue(DeviceManager.getInstance().searchDevice(filter, new SearchCallback() {
      @Override
      public void onDeviceFound(BTDeviceInfo devInfo) {
        found.add(devInfo);
      }
    }));

    advertise("AA:BB:CC:DD:EE:10", "AOJ-20A");
    advertise("AA:BB:CC:DD:EE:11", "AOJ-30B");

    // Only AOJ-20A is reported as a thermometer, while AOJ-30B is filtered out by the type filter.
    assertEquals(1, found.size());
    assertEquals("AA:BB:CC:DD:EE:10", found.get(0).getMacAddress());
    assertEquals(DeviceType.Thermometer.getCode(), found.get(0).getDeviceType());
  }

  @Test
  public void syncConnectsARegisteredDeviceWhenTheScanFindsIt() {
    BTDeviceInfo info = new BTDeviceInfo();
    // The MAC is registered in lower case, and the client is later found under the upper-case
    // address the scan reports.
    info.setMacAddress("aa:bb:cc:dd:ee:20");
    info.setDeviceType(DeviceType.Thermometer.getCode());
    info.setProtocolType(ProtocolStandard.Standard.toString());
    DeviceManager.getInstance().addDevice(info);
    assertTrue(DeviceManager.getInstance().startSyncService(new DeviceCallback2() {}));

    advertise("AA:BB:CC:DD:EE:20", "AOJ-20A");
    // The connection is made on the sync thread and finished on the main looper, so both are run,
    // in that order.
    shadowOf(GattClientManager.getInstance().getSyncThread().getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(GattClientManager.getInstance().getClient("AA:BB:CC:DD:EE:20"));
    // Deleting the device succeeds for the upper-case address too.
    assertTrue(DeviceManager.getInstance().deleteDevice("AA:BB:CC:DD:EE:20"));
  }

  @Test
  public void bluetoothGoingOffStopsTheScanAndComingBackOnRestartsTheSync() {
    Context ctx = RuntimeEnvironment.getApplication();
    DeviceManager manager = DeviceManager.getInstance();
    // The receiver must be registered for the adapter state broadcasts below to reach the manager.
    manager.registerReceiver(ctx);
    manager.updateConfig(new ConnectionConfig(0));
    BTDeviceInfo info = new BTDeviceInfo();
    info.setMacAddress("AA:BB:CC:DD:EE:40");
    info.setDeviceType(DeviceType.Thermometer.getCode());
    info.setProtocolType(ProtocolStandard.Standard.toString());
    manager.addDevice(info);
    assertTrue(manager.startSyncService(new DeviceCallback2() {}));
    // The count is read before the state changes, so the test can check that Bluetooth coming back
    // on adds exactly one restart.
    int restarts = SyncService.getInstance().restartCount;

    ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    // Turning off stops the scan before the adapter is actually off.
    assertFalse(ScanController.getInstance().isScanning());

    ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    shadowOf(Looper.getMainLooper()).idle();
    // Coming back on restarts the sync exactly once and scanning starts again.
    assertEquals(restarts + 1, SyncService.getInstance().restartCount);
    assertTrue(ScanController.getInstance().isScanning());
    // The receiver is registered on the shared application, so it is removed here rather than left
    // for later tests.
    manager.unregisterReceiver();
  }
}
