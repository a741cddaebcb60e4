package com.brirotro.sdk.common.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Map;
import java.util.UUID;

/**
 * The services of a connected device as discovered: service UUID to its characteristics.
 */
public class BleGattProfile {
    private final Map<UUID, Map<UUID, BluetoothGattCharacteristic>> services;

    public BleGattProfile(Map<UUID, Map<UUID, BluetoothGattCharacteristic>> services) {
        this.services = services;
    }

    public Map<UUID, Map<UUID, BluetoothGattCharacteristic>> getServices() {
        return services;
    }
}
