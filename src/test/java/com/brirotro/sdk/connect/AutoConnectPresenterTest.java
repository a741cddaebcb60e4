package com.brirotro.sdk.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectionStatusReporter;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.device.BleDevice2;
import com.brirotro.sdk.gatt.GattUuids;
import com.brirotro.sdk.timeout.AppExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectPresenterTest {

    private static final String WATCH = "C0:FF:EE:00:00:01";

    @Test
    public void theBoundWatchIsScannedForConnectedAndReconnectedAfterADrop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        AppExecutor.init(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ScanManager.instance = null;
        DeviceManager.getCurrentDevice().getConfig().macAddress = WATCH;
        List<String> states = new ArrayList<>();
        ConnectionStatusReporter.StatusListener listener = new ConnectionStatusReporter.StatusListener() {
            public void onConnectStart() { states.add("start"); }
            public void onConnecting() { states.add("connecting"); }
            public void onConnected() { states.add("connected"); }
            public void onDisconnected() { states.add("disconnected"); }
            public void onBondStateChanged() { }
            public void onDeviceFound(BleDevice2 device) { }
        };
        CallbackRegistry.getInstance().addDataListener(listener);
        BaseConnect presenter = (BaseConnect) AutoConnectPresenter.getInstance(ConnectStateHelper.getInstance());
        try {
            BindManager.startAutoConnect();
            BluetoothGatt first = advertiseWatch(adapter, presenter);
            BluetoothGattCharacteristic normal = new BluetoothGattCharacteristic(GattUuids.NORMAL_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            normal.addDescriptor(new BluetoothGattDescriptor(GattUuids.CCC_DESCRIPTOR_UUID, 0));
            BluetoothGattService service = new BluetoothGattService(GattUuids.IDO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(normal);
            shadowOf(first).addDiscoverableService(service);
            shadowOf(first).allowCharacteristicNotification(normal);

            shadowOf(first).getGattCallback().onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(presenter.isConnected());
            assertEquals(WATCH, DeviceManager.getInstance().getBoundDevice().address);

            shadowOf(first).getGattCallback().onConnectionStateChange(first, 8, BluetoothProfile.STATE_DISCONNECTED);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(first).isClosed());
            BluetoothGatt second = advertiseWatch(adapter, presenter);
            assertNotSame(first, second);
            assertEquals(BaseConnect.STATE_CONNECTING, presenter.connectionState);
            assertEquals(List.of("start", "connected", "disconnected"), states);
        } finally {
            ReconnectTimer.cancel();
            TargetScanner.stop();
            CallbackRegistry.getInstance().removeDataListener(listener);
        }
    }

    /** The watch answers the scan in progress; returns the connection that the presenter opens. */
    private static BluetoothGatt advertiseWatch(BluetoothAdapter adapter, BaseConnect presenter) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice watch = adapter.getRemoteDevice(WATCH);
        shadowOf(watch).setName("Watch");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch, -60, new byte[0]);
        ScanManager.getInstance().executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(presenter.gatt);
        return presenter.gatt;
    }
}
