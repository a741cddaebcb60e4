/*
 * Drives the connection helpers under Robolectric with a shadowed adapter and GATT, playing the
 * watch by calling the GATT callback by hand and advancing the main looper. setUp clears the
 * straight, DFU and helper singletons, points the current device at WATCH and records every
 * listener event in states. Each test can then assert the exact order of what was reported. The
 * auto-connect presenter is not cleared there, so it is the same object across tests and tearDown
 * must stop it.
 */
package com.brirotro.sdk.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.os.Looper;

import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.ble.GattUtils;
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectionStatusReporter;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.gatt.GattUuids;
import com.brirotro.sdk.timeout.AppExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectStateHelperTest {

    /**
     * Address used for straight and DFU connects; setUp stores it as the current device's address.
     */
    private static final String WATCH = "C0:FF:EE:00:00:02";
    /** A watch that has not connected before, so auto-connect has to scan for it. */
    private static final String NEW_WATCH = "C0:FF:EE:00:00:01";

    /**
     * Events in the order they are reported. Bond changes are not recorded, so they never show in
     * an asserted list.
     */
    private final List<String> states = new ArrayList<>();
    private final ConnectionStatusReporter.StatusListener listener = new ConnectionStatusReporter.StatusListener() {
        public void onConnectStart() { states.add("start"); }
        public void onConnecting() { states.add("connecting"); }
        public void onConnected() { states.add("connected"); }
        public void onDisconnected() { states.add("disconnected"); }
        public void onBondStateChanged() { }
        // Found events carry the address, so the update-mode test can check which watch was
        // reported.
        public void onDeviceFound(BleBand device) { states.add("found " + device.address); }
    };
    private ConnectStateHelper helper;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        AppExecutor.init(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clearing these makes the getInstance call below build a new helper, instead of reusing
        // one still holding a previous test's connection.
        StraightConnectPresenter.instance = null;
        DfuConnectPresenter.instance = null;
        ConnectStateHelper.instance = null;
        helper = (ConnectStateHelper) ConnectStateHelper.getInstance();
        // Connects read this address; the auto-connect test overwrites it with NEW_WATCH.
        DeviceManager.getCurrentDevice().getConfig().macAddress = WATCH;
        CallbackRegistry.getInstance().addDataListener(listener);
    }

    /** Auto-connect is one for the process: a disconnect asked for ends its reconnecting. */
    @After
    public void tearDown() {
        // Same auto-connect instance the tests used, since getInstance(helper) is not reset
        // between tests.
        BaseConnect auto = (BaseConnect) AutoConnectPresenter.getInstance(helper);
        BluetoothGatt gatt = auto.gatt;
        if (gatt != null) {
            ((ConnectState) auto).disconnect();
            shadowOf(Looper.getMainLooper()).idle();
            // If the presenter still holds a connection once the looper has drained, a
            // disconnected callback is fed in by hand and drained too, so it can let go.
            if (auto.gatt != null) {
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Without removal this listener would go on collecting events that later tests raise
        // through the registry.
        CallbackRegistry.getInstance().removeDataListener(listener);
    }

    @Test
    public void autoConnectScansForTheBoundWatchConnectsItAndReconnectsAfterADrop() throws Exception {
        // The new address forces a scan, and ScanManager is cleared so that scan starts from a
        // fresh instance.
        DeviceManager.getCurrentDevice().getConfig().macAddress = NEW_WATCH;
        ScanManager.instance = null;
        BaseConnect auto = (BaseConnect) AutoConnectPresenter.getInstance(helper);
        BindManager.startAutoConnect();
        // The watch answers the scan and auto-connect opens a connection to it.
        BluetoothGatt first = advertise(auto);
        becomeReady(first, GattUuids.NORMAL_CHARACTERISTIC_UUID);
        assertTrue(auto.isConnected());
        // Connecting through auto-connect records NEW_WATCH as the bound device.
        assertEquals(NEW_WATCH, DeviceManager.getInstance().getBoundDevice().address);

        // A drop with status 8 rather than GATT_SUCCESS, unlike the asked-for disconnects
        // elsewhere, which auto-connect answers by reconnecting.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 8, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // The dropped connection is closed, and the reconnect opens a new GATT object while the
        // state goes back to connecting.
        assertTrue(shadowOf(first).isClosed());
        BluetoothGatt second = advertise(auto);
        assertNotSame(first, second);
        assertEquals(BaseConnect.STATE_CONNECTING, auto.connectionState);
        // Auto-connect reports no connecting event, and reopening after the drop adds no event to
        // the list.
        assertEquals(List.of("start", "connected", "disconnected"), states);
    }

    @Test
    public void aStraightConnectionHandsADropToAutoConnectButNotADisconnectAskedFor() {
        // A straight connect opens its GATT at once, so the next lines can read it from the
        // presenter.
        helper.connect(watch());
        BaseConnect straight = (BaseConnect) helper.currentState;
        BluetoothGatt first = straight.gatt;
        becomeReady(first, GattUuids.NORMAL_CHARACTERISTIC_UUID);
        assertTrue(helper.isConnected());
        // Readiness also turns on health notifications by writing ENABLE_NOTIFICATION_VALUE to
        // that characteristic's CCC descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, GattUtils.findCharacteristic(first,
                GattUuids.HEALTH_CHARACTERISTIC_UUID).getDescriptor(GattUuids.CCC_DESCRIPTOR_UUID).getValue());

        // The watch confirms the asked-for disconnect with GATT_SUCCESS. The helper keeps the
        // straight presenter, which drops its GATT without handing over.
        helper.disconnect();
        shadowOf(first).getGattCallback().onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(straight, helper.currentState);
        assertNull(straight.gatt);

        // The same straight presenter is reused and opens a new GATT.
        helper.connect(watch());
        BluetoothGatt second = straight.gatt;
        becomeReady(second, GattUuids.NORMAL_CHARACTERISTIC_UUID);
        // This drop was not asked for, so the helper switches to auto-connect, which is already
        // connecting again.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 8, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.currentState instanceof AutoConnectPresenter);
        assertEquals(BaseConnect.STATE_CONNECTING, ((BaseConnect) helper.currentState).connectionState);
        // Trace: each straight connect gives connecting, start, connected. The asked-for
        // disconnect adds nothing, and the drop adds start then connecting with no disconnected.
        assertEquals(List.of("connecting", "start", "connected", "connecting", "start", "connected", "start", "connecting"), states);
    }

    @Test
    public void aWatchInUpdateModeIsLetGoAndReported() {
        // A watch offering the DFU service is closed at once, never counts as connected and is
        // reported as found.
        helper.connectDfu(watch());
        BluetoothGatt gatt = ((BaseConnect) helper.currentState).gatt;
        becomeReady(gatt, GattUuids.DFU_SERVICE);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(helper.isConnected());
        assertEquals(List.of("connecting", "start", "found " + WATCH), states);
    }

    @Test
    public void aConnectThatNobodyAnswersIsClosedAfterTheMinimumTimeout() {
        // The 10000 ms passed in does not set when the connection closes: it closes exactly at
        // BaseConnect.CONNECT_TIMEOUT.
        helper.connectWithTimeout(watch(), 10000L);
        BluetoothGatt gatt = ((BaseConnect) helper.currentState).gatt;
        // One millisecond short of the timeout the connection is still open; the next millisecond
        // closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseConnect.CONNECT_TIMEOUT - 1));
        assertFalse(shadowOf(gatt).isClosed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(gatt).isClosed());
        // A timed-out connect reports disconnected after connecting and start.
        assertEquals(List.of("connecting", "start", "disconnected"), states);
    }

    /** The bound watch answers the scan in progress; returns the connection that auto-connect opens. */
    private static BluetoothGatt advertise(BaseConnect auto) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Drains pending main-looper work so the scan is running before its callback is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice watch = adapter.getRemoteDevice(NEW_WATCH);
        shadowOf(watch).setName("Watch");
        // The device name is set on the shadow and the record is empty, so the match rests on the
        // name.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch, -60, new byte[0]);
        // Awaiting an empty task on the scan executor acts as a barrier for the result handling
        // queued there ahead of it. The looper is then drained for what that posts back.
        ScanManager.getInstance().executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(auto.gatt);
        return auto.gatt;
    }

    private static BleBand watch() {
        BleBand device = new BleBand();
        device.address = WATCH;
        return device;
    }

    /** The watch connects offering its normal and health characteristics, in a service of its own when it is the DFU service. */
    private static void becomeReady(BluetoothGatt gatt, java.util.UUID uuid) {
        // For DFU both characteristics sit in the DFU service; otherwise they sit in IDO_SERVICE.
        boolean dfu = uuid.equals(GattUuids.DFU_SERVICE);
        BluetoothGattService service = new BluetoothGattService(dfu ? uuid : GattUuids.IDO_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (java.util.UUID id : List.of(GattUuids.NORMAL_CHARACTERISTIC_UUID, GattUuids.HEALTH_CHARACTERISTIC_UUID)) {
            // Each characteristic can notify and carries a CCC descriptor, and the shadow is told
            // to allow notifications on it so enabling them can succeed.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.CCC_DESCRIPTOR_UUID, 0));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Gives the connection callback's follow-up work 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
