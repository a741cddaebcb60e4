package com.brirotro.sdk.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.ble.GattUtils;
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.SessionBroadcaster;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.gatt.GattUuids;

/**
 * BaseConnect's state machine under the names that the connect states call, the hooks that a state
 * need not override, and the watch's characteristic events handed on to the session listeners.
 */
public abstract class ConnectStateBase extends BaseConnect {

    public void connectDevice(BleBand device) {
        super.connectWithTimeout(device, CONNECT_TIMEOUT);
    }

    public void connectDeviceWithTimeout(BleBand device, long timeoutMs) {
        super.connectWithTimeout(device, timeoutMs);
    }

    public void disconnectDevice() {
        disconnectWithDelay();
    }

    public boolean isDeviceConnected() {
        return super.isConnected();
    }

    /**
     * Writes to the watch's normal characteristic, or its health one; false without a ready
     * connection or when the write is refused.
     */
    public boolean writeData(byte[] data, boolean health) {
        if (!isDeviceConnected()) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(gatt,
                health ? GattUuids.HEALTH_CHARACTERISTIC_UUID : GattUuids.NORMAL_CHARACTERISTIC_UUID);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onConnectBreak(int status, int newState) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for (SessionBroadcaster.SessionListener listener : CallbackRegistry.getInstance().getSessionListeners()) {
            listener.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (SessionBroadcaster.SessionListener listener : CallbackRegistry.getInstance().getSessionListeners()) {
            listener.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
