/*
 * Runs one BLE connection from the GATT link to a ready, verified device, passing link events to a
 * BleConnectCallback and incoming notifications to a BleGattCallback. connect() opens the link,
 * and the inner GATT callback then discovers services, registers the device with BleManager,
 * stores the gatt and asks DeviceController to choose UUIDs. initUUID looks up the write
 * characteristic and writes the notification descriptor. When that write completes,
 * DeviceController's device identification starts. The gatt and writeCharacteristic fields are
 * filled only along this path, so write and readCharacteristic need service discovery and initUUID
 * to have completed first.
 */
package com.ellelor.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.callback.BleConnectCallback;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.controller.CommonDevice;
import com.ellelor.sdk.controller.DeviceController;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * CommonDevice 逻辑服务器，每个设备一个实例
 */
public class BleDevice implements CommonDevice {

    private final String tag = BleDevice.class.getSimpleName();
    /**
     * Set only once services are discovered and null before that, so disconnect() does nothing
     * while a connection is still being made.
     */
    private BluetoothGatt gatt;
    private String mac;
    private String deviceType;
    private BleGattCallback gattCallback;
    private BleConnectCallback connectCallback;
    /**
     * Chooses the disconnect branch: a drop while CONNECTING is reported as a connect failure and
     * a drop while CONNECTED as a disconnect. A drop in any other state is only logged.
     */
    private ConnectionState connectionState = ConnectionState.CONNECTION_IDLE;
    /**
     * Assumed payload size until the link reports a negotiated MTU through onMtuChanged.
     */
    private int mtu = 20;
    /**
     * Filled by initUUID, and write() uses it directly, so write must come after a successful
     * initUUID.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(tag, "BluetoothGattCallback onConnectionStateChange status:" + status + ", newState:" + newState);
            // Needs both a success status and the connected state; a connected report with an
            // error status matches neither branch and is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (ConnectionState.CONNECTION_CONNECTING == getConnectionState()) {
                    // 连接中途断开
                    setConnectionState(ConnectionState.CONNECTION_FAILURE);
                    // Closes the gatt parameter rather than the field, because the field is still
                    // null before services are discovered.
                    gatt.close();
                    onConnectFail();
                } else if (ConnectionState.CONNECTION_CONNECTED == getConnectionState()) {
                    // 已连接成功状态后断开
                    setConnectionState(ConnectionState.CONNECTION_DISCONNECT);
                    // refreshDeviceCache acts on the stored gatt, so it must run before closeGatt.
                    // Clearing the cached services makes the next connection discover them again.
                    refreshDeviceCache();
                    closeGatt();
                    notifyDisconnected();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(tag, "BluetoothGattCallback onCharacteristicWrite status:" + status);
            // gattCallback comes only from addBleGattCallback, so it must be set before the link
            // carries writes or notifications.
            gattCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(tag, "BluetoothGattCallback onServicesDiscovered status:" + status);
            // On success the order matters: the device is registered and marked CONNECTED before
            // the upper layer hears of it, and the gatt is stored before initDeviceUuid, since
            // initUUID reads the field.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 保存设备
                addToManager();
                // 标记状态
                setConnectionState(ConnectionState.CONNECTION_CONNECTED);
                // 保存 gatt 对象
                setGatt(gatt);
                // 回调到上层
                notifyGattConnected();
                // 初始化 UUID
                initDeviceUuid();
            } else {
                // A failed discovery ends the attempt the same way as a drop while connecting.
                setConnectionState(ConnectionState.CONNECTION_FAILURE);
                gatt.close();
                onConnectFail();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.i(tag, "onCharacteristicChanged(): " + ByteBufferUtil.Bytes2HexString(characteristic.getValue()));
            // 处理数据回调
            gattCallback.onCharacteristicChanged(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Every descriptor write completion starts identification, whatever its status; the
            // only descriptor this class writes is the notification config from
            // enableNotifications.
            Log.d(tag, "BluetoothGattCallback onDescriptorWrite status:" + status);
            // notification 配置写入完成，开始验证设备
            identifyDevice();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i("", "onMtuChanged: " + mtu);

            if (mtu == BleDevice.this.mtu) {
                return;
            }

            BleDevice.this.mtu = mtu;
        }
    };

    private void notifyGattConnected() {
        // 回调到上层
        connectCallback.onGattConnectSuccess(mac, deviceType);
    }

    private void notifyDisconnected() {
        connectCallback.onDisConnected(mac, deviceType);
    }

    public void addBleGattCallback (BleGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }


    /**
     * Hands UUID selection for this deviceType to DeviceController, with this device as the
     * target.
     */
    private void initDeviceUuid() {
        DeviceController.getInstance().initUUID(deviceType, this);
    }

    private void identifyDevice() {
        DeviceController.getInstance().identifyDevice(mac, deviceType, this);
    }

    /**
     * Returns true only when notifications are enabled locally and the descriptor write was
     * started; its outcome arrives later in onDescriptorWrite. Returns false for a null gatt or
     * characteristic, a refused local enable, or a characteristic without the config descriptor.
     */
    private boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(clientConfig);
    }


    /**
     * Calls BluetoothGatt's non-public refresh method by reflection. If the method is absent or
     * the call throws, the stack trace is printed and disconnect handling carries on.
     */
    private synchronized void refreshDeviceCache(){
        try {
            // Hidden API that clears the cached GATT services
            Method localMethod = BluetoothGatt.class.getMethod("refresh", new Class[0]);
            BluetoothGatt localBluetoothGatt = gatt;
            if (localBluetoothGatt != null) {
                localMethod.invoke(localBluetoothGatt, new Object[0]);
            }
        }
        catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    private void addToManager () {
        BleManager.getInstance().addBleDevice(mac, this);
    }

    /**
     * Records identity and state and opens the link; success or failure arrives later through the
     * callbacks above. autoConnect is false, so the system makes a direct attempt instead of
     * waiting for the device to appear, and the LE transport is forced.
     */
    public void connect(Context context, String mac, String deviceType, BluetoothDevice bluetoothDevice, BleConnectCallback connectCallback) {
        this.mac = mac;
        this.deviceType = deviceType;
        this.connectionState = ConnectionState.CONNECTION_CONNECTING;
        this.connectCallback = connectCallback;
        bluetoothDevice.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Only asks the link to drop; the state change, cache refresh, close and disconnect callback
     * follow in onConnectionStateChange.
     */
    public synchronized void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public String getDeviceMac() {
        return mac;
    }

    /**
     * Requires gatt to be set. A missing service, write characteristic or notify characteristic,
     * or a failure to enable notifications, is reported as a connect failure.
     */
    public void initUUID(String serviceUUID, String write, String notify) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
        if (gattService == null) {
            Log.e(tag, "--initUUID--gattService is null!!!");
            onConnectFail();
            return;
        }
        writeCharacteristic = gattService.getCharacteristic(UUID.fromString((write)));
        if (writeCharacteristic == null) {
            Log.e(tag, "--initUUID--writeCharacteristic is null!!!");
            onConnectFail();
            return;
        }
        boolean success = enableNotifications(gattService.getCharacteristic(UUID.fromString(notify)));

        // Success here only means the descriptor write was started; identification waits for
        // onDescriptorWrite.
        if (success){
            Log.e(tag, "enableNotifications: true");
        }
        else{
            Log.e(tag, "enableNotifications: false");
            onConnectFail();
        }
    }

    @Override
    public synchronized void write(byte[] datas) {
        // Null or empty data is dropped without notice, so no empty write reaches the device.
        if (datas == null || datas.length == 0) {
            return;
        }

        // Sends the whole array in one write and does not split it by mtu, so callers keep each
        // write within what the link allows.
        writeCharacteristic.setValue(datas);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * This and the next two public methods only forward to connectCallback with this device's mac
     * and type, so connect() must have run first to set them.
     */
    public void onAuthFailed() {
        connectCallback.onAuthFailed(mac, deviceType);
    }

    public void onConnectFail() {
        connectCallback.onConnectFail(mac, deviceType);
    }

    public void onConnected() {
        connectCallback.onConnectSuccess(mac, deviceType);
    }

    /**
     * Returns false when the service or characteristic is absent; otherwise returns whether the
     * platform started the read.
     */
    public boolean readCharacteristic(String serverUUID, String characteristicUUID) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(serverUUID));
        if (gattService == null)
            return false;
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
        if (characteristic == null)
            return false;
        return gatt.readCharacteristic(characteristic);
    }

    private synchronized void closeGatt() {
        if (gatt != null) {
            gatt.close();
        }
    }

    private void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    private void setConnectionState(ConnectionState cs) {
        connectionState = cs;
    }

    private ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * IDLE until connect, CONNECTING until services are discovered, then CONNECTED. FAILURE ends
     * an attempt, and DISCONNECT follows a drop from CONNECTED.
     */
    public enum ConnectionState {
        CONNECTION_IDLE,
        CONNECTION_CONNECTING,
        CONNECTION_CONNECTED,
        CONNECTION_FAILURE,
        CONNECTION_DISCONNECT
    }
}
