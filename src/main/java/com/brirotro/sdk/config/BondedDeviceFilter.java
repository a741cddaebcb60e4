package com.brirotro.sdk.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.brirotro.sdk.ble4.BleConnectionManager;
import com.brirotro.sdk.gatt2.GattServices;
import com.pridevan.plugin.ble.data.BTDeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Which discovered GATT services of a supported device are kept: the main services registered for
 * the device handlers and the Device Information service. For the sync service it also picks the
 * registered devices that the system has bonded, or already connected, from the adapter's lists.
 */
public class BondedDeviceFilter {

    private static final BondedDeviceFilter INSTANCE = new BondedDeviceFilter();

    public static BondedDeviceFilter getInstance() {
        return INSTANCE;
    }

    public boolean matchesServiceUuid(UUID uuid) {
        return uuid != null && (GattServices.DEVICE_INFO_SERVICE_UUID.equals(uuid)
                || GattServices.mainServiceUuids.contains(uuid));
    }

    /** Nothing to load: the bonded and connected lists are read from the adapter on each call. */
    public void init() {
    }

    /** A device can be connected when it has a valid Bluetooth address. */
    public boolean isAvailable(BTDeviceInfo info) {
        return info != null && info.getAddress() != null && BluetoothAdapter.checkBluetoothAddress(info.getAddress());
    }

    public List<BTDeviceInfo> filterBonded(Map<String, BTDeviceInfo> devices) {
        return devices == null ? null : filter(devices.values(), BleConnectionManager.getInstance().getBondedDevices());
    }

    public List<BTDeviceInfo> filterConnected(List<BTDeviceInfo> devices) {
        return filter(devices, BleConnectionManager.getInstance().getConnectedDevices());
    }

    private static List<BTDeviceInfo> filter(Collection<BTDeviceInfo> devices, Collection<BluetoothDevice> system) {
        List<BTDeviceInfo> found = new ArrayList<>();
        if (devices == null || system == null) {
            return found;
        }
        for (BTDeviceInfo info : devices) {
            for (BluetoothDevice device : system) {
                if (info.getAddress() != null && info.getAddress().equalsIgnoreCase(device.getAddress())) {
                    found.add(info);
                    break;
                }
            }
        }
        return found;
    }
}
