/*
 * Tests BleDeviceManager against Robolectric's shadowed Bluetooth stack. The first test follows a
 * connection from connect through service discovery, writes through the request queue, receives a
 * notification, and lets a 25-byte write time out when its second piece is never acknowledged. The
 * second shows that queued reads to an address that was never connected each fail with 3206. The
 * third shows that a denied connect permission is reported as error 128. The events list collects
 * connect-listener and request callbacks in order, and await pumps the main looper until a
 * condition holds.
 */
package com.brirotro.sdk.common.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brirotro.sdk.common.ble.connect.BleConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.ble.connect.request.CharacterWrite;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceManagerTest {
    static final String MAC = "00:11:22:33:44:55";
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTER = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    /**
     * Copy-on-write, because GATT callbacks add events on a worker thread while await reads the
     * list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Application app;

    @Before
    public void bluetoothOn() {
        // The LE feature, permissions and enabled adapter satisfy the manager's runtime checks;
        // the third test denies one permission to see a check fail.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The checker keeps the first context it sees; each test has an application of its own.
        BleRuntimeChecker.InternalSingleInstance.runtimeChecker = null;
    }

    /** Runs the main looper until the condition holds; GATT callbacks arrive on a worker thread. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds: about 5 s of real time and 50 s of looper time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("events: " + events, condition.getAsBoolean());
    }

    @Test
    public void connectsDiscoversServicesAndWritesThroughTheRequestQueue() throws Exception {
        BleDeviceManager manager = BleDeviceManager.getInstance();
        manager.init(app);
        manager.connect(MAC, new BleConnectOptions.Builder().build(), new Recorder());
        // The GATT object only exists once connecting has begun, and the shadow calls below need
        // it.
        await(() -> manager.getBluetoothGatt(MAC) != null);

        BluetoothGatt gatt = manager.getBluetoothGatt(MAC);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTER,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection lets discovery find the writable characteristic added above.
        shadowOf(gatt).notifyConnection(MAC);
        await(() -> events.contains("ready"));
        // This exact order shows no retry, scan or error happened on the way to ready.
        assertEquals(List.of("start", "connecting", "connected", "ready"), events);

        byte[] command = {(byte) 0xAA, 0x01, 0x02};
        CharacterWrite.CharacterWriteListener recorder = new CharacterWrite.CharacterWriteListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] value) {
                events.add("written " + status);
            }

            @Override
            public void onError(int code, String msg) {
                events.add("error " + code);
            }
        };
        manager.writeCharacter(MAC, SERVICE, CHARACTER, command, recorder, true);
        // Four connect events come first, so the write's result is the fifth, at index 4; status 0
        // is GATT_SUCCESS.
        await(() -> events.size() > 4);
        assertEquals("written 0", events.get(4));
        // Three bytes fit in one write, so the shadow's latest written value is the whole command.
        assertArrayEquals(command, shadowOf(gatt).getLatestWrittenBytes());

        // A notified value reaches the device's characteristic listeners.
        manager.addCharacteristicListener(MAC, event -> events.add("notified " + event.data.length));
        BluetoothGattCharacteristic measurement = service.getCharacteristic(CHARACTER);
        measurement.setValue(new byte[]{1, 2});
        // The callback is called directly, as if the device had notified this value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        await(() -> events.size() > 5);
        assertEquals("notified 2", events.get(5));

        // A long write whose second 20-byte piece the device never answers ends in a timeout.
        BluetoothGattCallback master = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A 25-byte write goes out as 20 and then 5 bytes; only the 20-byte piece is
                // acknowledged, so the request waits on the rest and fails with 3202.
                if (c.getValue().length == 20) master.onCharacteristicWrite(g, c, status);
            }
        });
        manager.writeCharacter(MAC, SERVICE, CHARACTER, new byte[25], recorder, true);
        await(() -> events.size() > 6);
        assertEquals("error 3202", events.get(6));
    }

    @Test
    public void requestsToADisconnectedDeviceFailOneAfterAnotherWith3206() throws Exception {
        BleDeviceManager manager = BleDeviceManager.getInstance();
        manager.init(app);
        // Two reads are queued for an address that was never connected.
        for (String name : new String[]{"first", "second"}) {
            manager.readCharacter("66:55:44:33:22:11", SERVICE, CHARACTER, new CharacterRead.CharacterReadListener() {
                @Override
                public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] value) {
                    events.add(name + " read");
                }

                @Override
                public void onError(int code, String msg) {
                    events.add(name + " " + code);
                }
            }, false);
        }
        await(() -> events.size() == 2);
        // Both fail with 3206 in order, so the first failure doesn't stall the second request.
        assertEquals(List.of("first 3206", "second 3206"), events);
    }

    @Test
    public void withoutTheConnectPermissionConnectingReportsItsRuntimeBit() throws Exception {
        // Denying only BLUETOOTH_CONNECT makes connect fail its runtime check.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BleDeviceManager manager = BleDeviceManager.getInstance();
        manager.init(app);
        manager.connect("77:55:44:33:22:11", new BleConnectOptions.Builder().build(), new Recorder());
        await(() -> !events.isEmpty());
        // The message follows the code in the event text, so only the prefix is checked.
        assertTrue(events.get(0), events.get(0).startsWith("error 128 "));
    }

    /**
     * An inner class so it can write into this test's events list; each callback adds a fixed
     * string.
     */
    class Recorder implements BleConnectListener {
        public void onStart(String mac) { events.add("start"); }
        public void onConnecting(String mac) { events.add("connecting"); }
        public void onConnected(String mac) { events.add("connected"); }
        public void onServiceReady(String mac) { events.add("ready"); }
        public void onDisConnecting(String mac, boolean isForce) { events.add("disconnecting"); }
        public void onDisconnected(String mac, boolean isForce) { events.add("disconnected"); }
        public void onError(String mac, int code, String msg) { events.add("error " + code + " " + msg); }
        public void onRetryConnect(String mac, int totalRetry, int current, long timeout) { events.add("retry"); }
        public void onTryReconnect(String mac) { events.add("reconnect"); }
        public void onTryScanning(String mac) { events.add("scanning"); }
    }
}
