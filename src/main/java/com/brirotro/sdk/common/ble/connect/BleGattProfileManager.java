/*
 * Keeps a per-device cache of GATT characteristics, keyed first by service UUID and then by
 * characteristic UUID. It sits between a service-discovery step and an outer listener: onStart and
 * onError are just forwarded, while onComplete first rebuilds the cache from the BluetoothGatt
 * passed to setBluetoothGatt and only then forwards. The outer listener therefore finds a filled
 * cache when it is told discovery is done. getCharacter reads the cache and falls back to a live
 * lookup in the gatt.
 */
package com.brirotro.sdk.common.ble.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.brirotro.sdk.common.ble.connect.request.DiscoverService;
import com.brirotro.sdk.common.ble.model.BleGattProfile;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.utils.log.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BleGattProfileManager implements DiscoverService.DiscoverServiceListener {

    public static final String TAG = "BleGattProfileManager";

    /*
     * 设备支持的功能缓存
     * */
    private Map<UUID, Map<UUID, BluetoothGattCharacteristic>> mDeviceProfile = new HashMap<>();
    /**
     * Stays null until the first successful refresh and is replaced by a new profile on every
     * refresh.
     */
    private BleGattProfile mBleGattProfile;
    private BluetoothGatt mBluetoothGatt;
    private String mac;

    private DiscoverService.DiscoverServiceListener listener;

    public BleGattProfileManager(String mac, DiscoverService.DiscoverServiceListener listener) {
        this.mac = mac;
        this.listener = listener;
    }

    public void setDiscoverListener(DiscoverService.DiscoverServiceListener listener) {
        this.listener = listener;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.mBluetoothGatt = bluetoothGatt;
    }

    /**
     * 发现服务完成，更新本机缓存
     */
    private void refreshServiceProfile() {
        // Without a gatt the earlier cache is left as it was, yet onComplete still notifies the
        // listener.
        if(null == this.mBluetoothGatt) {
            LogUtils.v(TAG, "error, mBluetoothGatt = null");
            return;
        }

        BluetoothLog.v(String.format(Locale.US, "refreshServiceProfile for %s", this.mac));
        List<BluetoothGattService> serverServices = this.mBluetoothGatt.getServices();
        // Built in a separate map first; services that share a UUID merge into one inner map, and
        // a later characteristic with a repeated UUID replaces the earlier one.
        Map<UUID, Map<UUID, BluetoothGattCharacteristic>> services = new HashMap<>();
        for (BluetoothGattService service : serverServices) {
            UUID serviceUuid = service.getUuid();
            Map<UUID, BluetoothGattCharacteristic> characteristics = services.get(serviceUuid);
            if (characteristics == null) {
                BluetoothLog.v(("Service: " + serviceUuid));
                characteristics = new HashMap<>();
                services.put(service.getUuid(), characteristics);
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                BluetoothLog.v(("character: uuid = " + characteristic.getUuid()));
                characteristics.put(characteristic.getUuid(), characteristic);
            }
        }

        // Clearing and refilling keeps the same outer map instance, so a map reference obtained
        // earlier from getDeviceProfile shows the new content.
        mDeviceProfile.clear();
        mDeviceProfile.putAll(services);
        mBleGattProfile = new BleGattProfile(mDeviceProfile);
    }

    public void clear() {
        mDeviceProfile.clear();
        mDeviceProfile = null;
        mBleGattProfile = null;
    }

    public BleGattProfile getBleGattProfile() {
        return mBleGattProfile;
    }

    /**
     * Tries the cache first; on a miss it asks the gatt once, and a result found there is returned
     * but not added to the cache. Gives null when neither source has it.
     */
    public BluetoothGattCharacteristic getCharacter(UUID serviceUUID, UUID uuid) {
        Map<UUID, BluetoothGattCharacteristic> temp = null;
        BluetoothGattCharacteristic target = null;
        if (serviceUUID != null && uuid != null) {
            temp = mDeviceProfile.get(serviceUUID);
            if (temp != null) {
                target = temp.get(uuid);
            }
        }
        if (target == null && this.mBluetoothGatt != null) {
            // 如果缓存中没有，则到Gatt中搜索一次
            BluetoothGattService service = this.mBluetoothGatt.getService(serviceUUID);
            if (service != null) {
                target = service.getCharacteristic(uuid);
            }
        }

        return target;
    }

    public Map<UUID, Map<UUID, BluetoothGattCharacteristic>> getDeviceProfile() {
        return mDeviceProfile;
    }

    /*
     * DiscoverServiceListener
     * */
    @Override
    public void onStart() {
        if(null != this.listener) {
            listener.onStart();
        }
    }

    @Override
    public void onComplete() {
        // The refresh must run before forwarding so the listener never sees a stale profile.
        refreshServiceProfile();

        if(null != this.listener) {
            listener.onComplete();
        }
    }

    @Override
    public void onError(int code, String msg) {
        if(null != this.listener) {
            listener.onError(code, msg);
        }
    }
}
