/*
 * Connects an AM5 band end to end through AM5Manager over Robolectric's Bluetooth shadows and
 * records what the iHealthDevicesManager client sees. The test scans and feeds one scan result,
 * connects, and makes the GATT link ready in becomeReady. It then binds and unbinds through Band
 * events, lets the band go and disconnects. The expected list fixes the order: found, state 1,
 * bind, unbind, state 2, and nothing after release.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.brirotro.sdk.connect.BaseConnect;
import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.connect.StraightConnectPresenter;
import com.brirotro.sdk.facade.Band;
import com.brirotro.sdk.facade.DeviceSession;
import com.brirotro.sdk.gatt.GattUuids;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Behind the licence check of connectDevice: the AM5 band is connected through AM5Manager. */
@RunWith(RobolectricTestRunner.class)
public class Am5ConnectionTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void aConnectedBandIsBoundAndUnboundThroughItsControlUntilItIsLetGo() {
        Application app = RuntimeEnvironment.getApplication();
        // The scan and connect paths are run with both Bluetooth runtime permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Both singletons are cleared so that a presenter or state helper left by an earlier test
        // cannot carry its connection into this one.
        StraightConnectPresenter.instance = null;
        ConnectStateHelper.instance = null;
        iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
        manager.init(app, 2, 5);
        int client = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onScanDevice(String mac, String type, int rssi) {
                events.add("found " + type + " " + mac);
            }

            @Override
            public void onDeviceConnectionStateChange(String mac, String type, int status, int error, Map extra) {
                events.add("state " + status + " " + mac);
            }

            @Override
            public void onDeviceNotify(String mac, String type, String action, String message) {
                events.add(action + " " + mac);
            }
        });

        // A scan that an earlier test left running ends first.
        AM5Manager.getInstance().stopScanDevice();
        AM5Manager.getInstance().startScanDevice();
        BluetoothDevice band = adapter.getRemoteDevice("A4:C1:38:00:00:01");
        shadowOf(band).setName("AM5 band");
        // The result is delivered to every scan callback the shadow scanner holds; the band named
        // AM5 band is reported with type AM5.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(0, new ScanResult(band, null, -60, 0));
        }
        // The scan is stopped before the connection is started.
        AM5Manager.getInstance().stopScanDevice();
        AM5Manager.getInstance().startConnectDevice("A4C138000001");
        // The connection opened by startConnectDevice is reached through the presenter singleton
        // so that its GATT callback can be driven.
        BluetoothGatt gatt = ((BaseConnect) StraightConnectPresenter.instance).gatt;
        becomeReady(gatt);
        Band.start();
        AM5Manager.getInstance().bindUser();
        // isBind is checked after the band confirms with its BIND event, and again after the
        // UNBIND event.
        Band.event(DeviceSession.BIND, 0, 0);
        assertTrue(AM5Manager.getInstance().isBind());
        AM5Manager.getInstance().unBindUser();
        Band.event(DeviceSession.UNBIND, 0, 0);
        assertFalse(AM5Manager.getInstance().isBind());

        // stopConnectDevice lets the band go before the link drops. The drop is then reported as
        // state 2, and the UNBIND event that follows produces no further notification, as the
        // expected list shows.
        AM5Manager.getInstance().stopConnectDevice();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Runs the work the disconnect posted to the main looper before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Band.event(DeviceSession.UNBIND, 0, 0);
        manager.unRegisterClientCallback(client);

        assertEquals(List.of("found AM5 A4C138000001", "state 1 A4C138000001", "action_user_bind A4C138000001",
                "action_user_unbind A4C138000001", "state 2 A4C138000001"), events);
    }

    /** The band connects offering the SDK's normal and health notify characteristics. */
    private static void becomeReady(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(GattUuids.IDO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (java.util.UUID id : List.of(GattUuids.NORMAL_CHARACTERISTIC_UUID, GattUuids.HEALTH_CHARACTERISTIC_UUID)) {
            // Each characteristic gets the CCC descriptor and is allowed to notify, so both
            // notification switches can succeed.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.CCC_DESCRIPTOR_UUID, 0));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // Connection is signalled only after the service is discoverable, so discovery finds it;
        // the 100 ms idle runs the main-looper work that follows.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
