/*
 * Singleton front end of the BLE layer: it holds the adapter and application set by init and
 * forwards scan calls to BleScanner. It checks preconditions before handing each connection to a
 * new BleDevice. It also keeps a mac-to-BleDevice map that devices join once their services are
 * discovered. init must run before any other call, since the adapter and the map are created
 * there.
 */
package com.ellelor.sdk.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.ellelor.communication.base.auth.SDKAuthPermissions;
import com.ellelor.communication.cloud.http.HttpConfig;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.callback.BleConnectCallback;
import com.ellelor.sdk.ble.callback.BleScanCallback;
import com.ellelor.sdk.utils.BluetoothUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    public static class ManagerHolder {
        private static final BleManager instance = new BleManager();

        public static BleManager getInstance() {
            return instance;
        }
    }

    public static BleManager getInstance () {
        return ManagerHolder.getInstance();
    }

    private final String tag = BleManager.class.getSimpleName();
    /**
     * Keyed by the 12-character mac. A device enters only after service discovery, so isConnected
     * reports true from then until removeBleDevice.
     */
    private Map<String, BleDevice> deviceMap;
    private BluetoothAdapter bluetoothAdapter;
    private Application application;

    public void init(Application application) {
        this.application = application;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.deviceMap = new HashMap<>();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public void scan(BleScanCallback callback) {
        BleScanner.getInstance().startLeScan(callback);
    }

    public void scan(String[] uuids, BleScanCallback callback) {
        // Each string goes through UUID.fromString, so one malformed entry throws
        // IllegalArgumentException before the scan starts.
        UUID[] uuids1 = new UUID[uuids.length];
        for (int i = 0; i < uuids1.length; i++) {
            uuids1[i] = UUID.fromString(uuids[i]);
        }
        BleScanner.getInstance().startLeScan(uuids1, callback);
    }

    public void stopScan() {
        BleScanner.getInstance().stopLeScan();
    }


    public void connect(Context context, String mac, String deviceType, BleConnectCallback connectCallback) {
        // Any running scan is stopped first, which also sends onScanFinished to its callbacks.
        BleScanner.getInstance().stopLeScan();
        // The mac is the 12-character form without colons, e.g. "A1B2C3D4E5F6";
        // BluetoothUtils.macToAddress turns it into the address the adapter takes.
        if (TextUtils.isEmpty(mac) || mac.length() != 12) {
            connectCallback.onConnectFail(mac, deviceType);
            Log.e(tag, "mac is null or must be 12 character!");
            return;
        }
        if (connectCallback == null) {
            Log.e(tag, "BleConnectCallback must not be Null!");
            return;
        }
        if (bluetoothAdapter == null) {
            connectCallback.onConnectFail(mac, deviceType);
            Log.e(tag, "BleManager must be initial!");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            connectCallback.onConnectFail(mac, deviceType);
            Log.e(tag, "Bluetooth is disable!");
            return;
        }
        // The license check runs only when HttpConfig.authEnabled is set, and it uses the caller's
        // context.
        if (HttpConfig.authEnabled) {
            if (!SDKAuthPermissions.isAuthenticated(context, deviceType)) {
                connectCallback.onConnectFail(mac, deviceType);
                Log.e(tag, "Need iHealth license!");
                return;
            }
        }

        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(BluetoothUtils.macToAddress(mac));
        // A fresh BleDevice is made for each call and nothing here keeps it; it reaches deviceMap
        // only after its services are discovered.
        BleDevice device = new BleDevice();
        // The application context, not the caller's, is given to connectGatt.
        device.connect(application, mac, deviceType, bluetoothDevice, connectCallback);
    }

    public synchronized void disconnect(String mac) {
        // Unlike connect, a bad mac here throws instead of reporting through a callback; an
        // unknown mac is only logged.
        if (mac == null || mac.length() != 12) {
            throw new IllegalArgumentException("Mac must be not Null!");
        }
        BleDevice device = deviceMap.get(mac);
        if (device != null) {
            device.disconnect();
        } else {
            Log.e(tag, "Device is null");
        }
    }

    public synchronized boolean isConnected(String mac) {
        if (mac == null || mac.length() != 12) {
            throw new IllegalArgumentException("Mac must be not Null!");
        }
        return deviceMap.containsKey(mac);
    }

    public synchronized void addBleDevice(String mac, BleDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("BleDevice must be not Null!");
        }
        deviceMap.put(mac, device);
    }

    public synchronized void removeBleDevice(String mac) {
        deviceMap.remove(mac);
    }

}
