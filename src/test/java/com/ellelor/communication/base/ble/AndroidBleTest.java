/*
 * Runs AndroidBle against Robolectric's Bluetooth shadows. The first test connects and plays the
 * device side through the shadow GATT callback. It checks that BleCommProtocol frames a command
 * onto the write characteristic and that a notified frame reaches the NewDataCallback, with the
 * connection listener reporting ready before them and closed after. The second test checks that a
 * scan timeout ends only the scan that set it.
 */
package com.ellelor.communication.base.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommProtocol;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidBleTest {

  @Test
  public void aConnectedDeviceTakesFramedCommandsAndItsAnswersReachTheInstructionSet() {
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    List<String> events = new ArrayList<>();
    AndroidBle ble = new AndroidBle(app);
    // connect only asks Android for a GATT link; onReady comes once connection, service discovery
    // and the notification switch have gone through the callback driven below.
    ble.connect("8CDE52000001", new AndroidBle.ConnectionListener() {
      @Override public void onReady(String mac) { events.add("ready " + mac); }
      @Override public void onClosed(String mac, boolean wasReady) { events.add("closed " + wasReady); }
    });
    BleCommProtocol protocol = new BleCommProtocol(ble, "8CDE52000001", new NewDataCallback() {
      @Override public void haveNewData(int command, int sequence, byte[] data) { events.add("command " + command); }
      @Override public void haveNewDataUuid(String uuid, byte[] data) { }
    });

    // The shadow device holds the BluetoothGatt that connect opened, so the test can drive its
    // callback as the device would.
    BluetoothDevice device = adapter.getRemoteDevice("8C:DE:52:00:00:01");
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
    BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    BluetoothGattDescriptor config = new BluetoothGattDescriptor(
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
    notify.addDescriptor(config);
    service.addCharacteristic(write);
    service.addCharacteristic(notify);
    shadowOf(gatt).addDiscoverableService(service);
    // Lets the shadow accept enabling notifications on this characteristic.
    shadowOf(gatt).allowCharacteristicNotification(notify);

    BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
    // the device finds the services and writes the notification switch, as a device answers
    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    assertEquals(List.of("ready 8CDE52000001"), events);

    protocol.packageData(new byte[] {(byte) 0xA1, 0x20});
    // The trailing checksum 0xC1 is 0xA1 + 0x20, the sum of the command bytes.
    assertArrayEquals(new byte[] {(byte) 0xB0, 4, 0, 0, (byte) 0xA1, 0x20, (byte) 0xC1}, write.getValue());
    // The notified frame carries command 0x20, which the callback records as decimal 32.
    notify.setValue(new byte[] {(byte) 0xA0, 5, 0, 1, (byte) 0xA1, 0x20, 80, 0});
    callback.onCharacteristicChanged(gatt, notify);
    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    // closed true tells that the link had reached ready before it dropped.
    assertEquals(List.of("ready 8CDE52000001", "command 32", "closed true"), events);
  }

  @Test
  public void aScanStoppedByHandAndStartedAgainRunsForItsOwnTimeout() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    AndroidBle ble = new AndroidBle(RuntimeEnvironment.getApplication());
    // Times on the main looper: the first scan is due to end at 3000 ms but is stopped by hand at
    // 0, and the second scan starts at 2000 and runs to 5000. At 4000 the first timeout has passed
    // and one scan callback remains; at 5000 the second scan's own timeout removes it.
    ble.scan(true, 3000);
    ble.scan(false, 0);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
    ble.scan(true, 3000);
    // the first scan's timeout comes due now and must leave the second scan running
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
  }
}
