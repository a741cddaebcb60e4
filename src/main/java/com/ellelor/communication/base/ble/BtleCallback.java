package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Receives what the BLE link reports: scan results and errors, connection states, services and
 * characteristic values.
 */
public interface BtleCallback {

    void onConnectionStateChange(BluetoothDevice device, int status, int newState);

    void onCharacteristicRead(byte[] value, UUID uuid, int action);

    void onCharacteristicChanged(BluetoothDevice device, byte[] value);

    void onServicesDiscovered(BluetoothDevice device, List<UUID> services, int status);

    /** scanRecord: the advertised service uuids, separated by spaces. */
    void onScanResult(BluetoothDevice device, int rssi, String scanRecord, Map<String, Object> otherParams);

    void onServicesObtain();

    void onScanError(String errorStr, long errorCode);
}
