/*
 * Simulates a Bluetooth LE thermometer connecting through the sync SDK under Robolectric.
 * connectThermometer initialises DeviceManager, enables the shadow adapter and connects through
 * GattClientManager in Sync mode. It then adds to the shadow GATT a vendor service with write and
 * notify characteristics and a device-information service with a system id, and fires the
 * connection and read callbacks by hand. The tests check the startup queue's effects
 * (notifications enabled, ConnectSuccess, a status query written) and that a pushed setting is
 * written and confirmed. Work moves between the main looper and the connection's handler thread,
 * so idle() drains both.
 */
package com.brirotro.sdk.ble.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brirotro.sdk.api.DeviceManager;
import com.brirotro.sdk.api.ResultCallback;
import com.brirotro.sdk.ble.handler.GattClientManager;
import com.brirotro.sdk.ble.handler.SyncService;
import com.brirotro.sdk.gatt2.BleConnectionManager;
import com.brirotro.sdk.gatt2.ConnectMode;
import com.brirotro.sdk.gatt2.GattServices;
import com.brirotro.sdk.gatt2.ConnectionState;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.session.GattUuids;
import com.brirotro.sdk.temp.TempCommand;
import com.brirotro.sdk.temp.TempSetting;
import com.pridevan.plugin.ble.data.BTDeviceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {

  private DeviceConnection connection;
  private BluetoothGattCharacteristic write;
  private BluetoothGattCharacteristic notify;

  private void idle() {
    // The two loopers post work to each other, so a single pass can leave tasks queued. Five
    // alternating passes let those hand-offs settle.
    for (int i = 0; i < 5; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      shadowOf(connection.handlerThread.getLooper()).idle();
    }
  }

  /** A thermometer in range connects through the sync SDK and answers as the real one would. */
  private void connectThermometer(String mac) {
    Context ctx = RuntimeEnvironment.getApplication();
    // The shadow package manager reports Bluetooth LE support before DeviceManager.init runs.
    shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    DeviceManager.getInstance().init(ctx);
    // The adapter comes from the ble4 BleConnectionManager, a different class from the gatt2
    // BleConnectionManager used below.
    BluetoothAdapter adapter = com.brirotro.sdk.ble4.BleConnectionManager.getInstance().getAdapter();
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);

    BTDeviceInfo info = new BTDeviceInfo();
    info.setMacAddress(mac);
    // The broadcast id is the MAC without its colons, e.g. AABBCCDDEE30.
    info.setBroadcastId(mac.replace(":", ""));
    info.setDeviceName("AOJ-20A");
    BleConnectionManager manager = BleConnectionManager.getInstance();
    // Empties the singleton's connect queue before connecting.
    manager.clearConnectQueue();
    connection = GattClientManager.getInstance().connect(info, ConnectMode.Sync, SyncService.getInstance().connectCallback);
    idle();
    // After idling, the manager holds a BluetoothGatt for this MAC, and the test attaches services
    // to it through its shadow.
    BluetoothGatt gatt = manager.getGatt(mac);

    // Services are added before the connection-state callback fires, so the discovery that follows
    // finds them.
    BluetoothGattService vendor = new BluetoothGattService(GattUuids.NOTIFY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    write = new BluetoothGattCharacteristic(GattUuids.WRITE_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    // The notify characteristic carries the configuration descriptor, where enabling notifications
    // writes ENABLE_NOTIFICATION_VALUE; the first test checks it.
    notify = new BluetoothGattCharacteristic(UUID.fromString("0000A502-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    notify.addDescriptor(new BluetoothGattDescriptor(GattServices.CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
    vendor.addCharacteristic(write);
    vendor.addCharacteristic(notify);
    shadowOf(gatt).addDiscoverableService(vendor);
    BluetoothGattService deviceInfo = new BluetoothGattService(GattUuids.INFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic systemId = new BluetoothGattCharacteristic(UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    deviceInfo.addCharacteristic(systemId);
    shadowOf(gatt).addDiscoverableService(deviceInfo);

    // The shadow GATT doesn't report the connection itself, so the test calls the callback to play
    // the device connecting.
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    idle();
    // Once connected, the connection's worker is a DeviceSession, the class these tests exercise.
    assertTrue(connection.getWorker() instanceof DeviceSession);
    // The device answers the read of its system id.
    systemId.setValue(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
    shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, systemId, BluetoothGatt.GATT_SUCCESS);
    idle();
    // Notifications on and the time written; the next step follows a second later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    idle();
  }

  @Test
  public void thermometerSessionRunsItsStartupQueueThenReportsConnected() {
    connectThermometer("AA:BB:CC:DD:EE:30");

    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        notify.getDescriptor(GattServices.CONFIG_DESCRIPTOR_UUID).getValue());
    assertEquals(ConnectionState.ConnectSuccess, connection.getConnectionState());
    // The last value on the write characteristic is the QueryStatus command, the final item of the
    // startup queue.
    assertArrayEquals(new TempSetting(TempCommand.QueryStatus).getBytes(), write.getValue());
  }

  @Test
  public void aPushedSettingIsWrittenAndConfirmed() {
    connectThermometer("AA:BB:CC:DD:EE:31");
    final List<String> results = new ArrayList<>();
    TempSetting clear = new TempSetting(TempCommand.ClearData);
    // The setting is addressed by MAC, and onMessage receives that MAC once the write is done.
    DeviceManager.getInstance().pushSetting("AA:BB:CC:DD:EE:31", clear, new ResultCallback() {
      @Override
      public void onMessage(String message) {
        results.add("sent to " + message);
      }

      @Override
      public void onError(int errorCode) {
        results.add("error " + errorCode);
      }
    });
    idle();

    assertArrayEquals(clear.getBytes(), write.getValue());
    // The callback fired exactly once, with the success message and no error.
    assertEquals(1, results.size());
    assertEquals("sent to AA:BB:CC:DD:EE:31", results.get(0));
  }
}
