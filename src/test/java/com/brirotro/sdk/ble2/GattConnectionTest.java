/*
 * Drives GattConnection through Robolectric's shadow GATT. Building it opens a GATT client on the
 * device, and the test plays the remote side by calling the captured BluetoothGattCallback
 * directly. After a connected state change, the link is expected to find the shadow's discoverable
 * service and report ready. It should then write each send to the writable characteristic, pass
 * notifications up, and report the disconnect, with every report going through the overridden
 * notify hooks.
 */
package com.brirotro.sdk.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GattConnectionTest {

    @Test
    public void theLinkIsReadyOnItsSerialServiceCarriesBytesAndReportsTheDisconnect() throws Exception {
        List<String> events = new ArrayList<>();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // The subclass overrides the four notify methods, so events keeps the order in which the
        // link reported them.
        GattConnection link = new GattConnection(device, RuntimeEnvironment.getApplication()) {
            @Override public void notifyConnected() { events.add("ready"); }
            @Override public void notifyDataReceived(byte[] data) { events.add("data " + new String(data)); }
            @Override public void notifyDisconnected(String message) { events.add("disconnected"); }
            @Override public void notifyConnectFailed(String message) { events.add("failed"); }
        };
        // Construction must already have started a connection. The first GATT recorded for the
        // device is the one GattConnection opened, and its callback is the link's own.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();

        // The UUIDs are random, so the link cannot find its characteristics by fixed UUIDs. The
        // notify and write properties and the CCCD are what tell the two apart.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fromDevice = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The notify characteristic carries a descriptor with GattConnection's CCCD UUID, where
        // enabling notifications is written.
        fromDevice.addDescriptor(new BluetoothGattDescriptor(GattConnection.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic toDevice = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(fromDevice);
        service.addCharacteristic(toDevice);
        shadowOf(gatt).addDiscoverableService(service);

        // Only this callback and the shadow's discovery reach the link. From here it must find the
        // service and report "ready" before the sends below.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // Each send replaces the characteristic's value, so each assert checks only the latest
        // write: "GVDI" first, then "GSTA".
        link.send("GVDI".getBytes());
        assertArrayEquals("GVDI".getBytes(), toDevice.getValue());
        link.send("GSTA".getBytes());
        assertArrayEquals("GSTA".getBytes(), toDevice.getValue());

        // A notification is played by setting the value and calling onCharacteristicChanged. The
        // link must hand up exactly those bytes, recorded as "data ok".
        fromDevice.setValue("ok".getBytes());
        callback.onCharacteristicChanged(gatt, fromDevice);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        // The exact list rules out a "failed" event and any repeated "ready", and fixes the order.
        assertEquals(List.of("ready", "data ok", "disconnected"), events);
    }
}
