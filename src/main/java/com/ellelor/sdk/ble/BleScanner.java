/*
 * Singleton wrapper around the adapter's legacy LE scan. A start registers a callback, sets a
 * 10-second timeout on the main thread and begins scanning. Each new named device is reported once
 * per scan, with a model found by matching its advertised service UUIDs and name against the
 * registered filters. The scan ends through stopLeScan, which cancels the timeout and sends
 * onScanFinished, or through the timeout, which sends onScanTimeout; either way all callbacks are
 * dropped.
 */
package com.ellelor.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import android.bluetooth.le.ScanRecord;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.callback.BleScanCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleScanner {

    public static class ScannerHolder {
        private static final BleScanner instance = new BleScanner();

        public static BleScanner getInstance() {
            return instance;
        }
    }

    public static BleScanner getInstance () {
        return ScannerHolder.getInstance();
    }

    /**
     * Each start adds its callback, and the scan's end lets them all go, so a callback hears only
     * the scan it was added to. The same callback added twice is held once.
     */
    private final Set<BleScanCallback> callbacks = new HashSet<>();
    /**
     * Guarded by the synchronized start and stop methods. While true, further start calls are
     * ignored along with their callbacks.
     */
    private boolean scanning;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Address-to-name map used as a seen-set. It is cleared at each start, so a device is reported
     * once per scan.
     */
    private final Map<String, String> discoveredNames = new ConcurrentHashMap<>();
    /**
     * Keyed by device type, so adding a filter for an existing type replaces the old one.
     */
    private final Map<String,ScanLeDevice> deviceFilters = new ConcurrentHashMap<>();

    public BleScanner() {
        leScanCallback = (device, rssi, scanRecord) -> onLeDeviceFound(device, rssi, scanRecord);
    }

    private void onLeDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Devices without a name are skipped and not recorded, so one that later advertises a name
        // is still reported once.
        if((discoveredNames.get(bluetoothDevice.getAddress())) == null && bluetoothDevice.getName() != null){
            Log.i("mLeScanCallback", bluetoothDevice.getAddress() + " - " + bluetoothDevice.getName() + " " + rssi);
            discoveredNames.put(bluetoothDevice.getAddress(), bluetoothDevice.getName());
            String model = parseDevice(bluetoothDevice, scanRecord);
            dispatchScanResult(addressToMac(bluetoothDevice.getAddress()), model, rssi, scanRecord);
        }
    }

    public void addBleScanCallback(BleScanCallback callback) {
        callbacks.add(callback);
    }

    public void addDeviceFilter(String deviceType, String nameFilter, String[] uuids) {
        deviceFilters.put(deviceType, new ScanLeDevice(deviceType, nameFilter, uuids));
    }

    /**
     * Strips colons, e.g. "A1:B2:C3:D4:E5:F6" becomes "A1B2C3D4E5F6"; null or empty input yields
     * "".
     */
    public String addressToMac(String address) {
        if (address != null && !TextUtils.isEmpty(address)) {
            return address.replace(":", "");
        }
        return "";
    }

    public String parseDevice(BluetoothDevice device, byte[] scanRecord) {
        ScanRecord parsedRecord = ScanRecord.parseFromBytes(scanRecord);
        parsedRecord.getManufacturerSpecificData();
        List<ParcelUuid> uuids = parsedRecord.getServiceUuids();
        // Advertised UUIDs are joined into one space-separated string and each filter UUID is
        // matched as a substring, so a short form such as "fff0" also matches. UUID text is
        // lowercase, so filter strings must be lowercase to match.
        if (uuids != null && uuids.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (ParcelUuid uuid : uuids) {
                stringBuilder.append(" ");
                stringBuilder.append(uuid.toString());
            }
            // The first filter whose UUID and name filter both match wins. The map's iteration
            // order is not fixed, so overlapping filters have no set priority. Returns "" when
            // nothing matches or no UUIDs are advertised.
            for (Map.Entry<String, ScanLeDevice> entry : deviceFilters.entrySet()) {
                ScanLeDevice scanLeDevice = entry.getValue();
                for (String uuid : scanLeDevice.getUuid()) {
                    if (stringBuilder.toString().contains(uuid)) {
                        if (device.getName().contains(scanLeDevice.getNameFilter())) {
                            return scanLeDevice.getDeviceType();
                        }
                    }
                }
            }
        }
        return "";
    }

    public synchronized void startLeScan(BleScanCallback callback) {
        if (!scanning) {
            discoveredNames.clear();
            // The timeout is posted before the scan starts; stopLeScan removes it together with
            // every other pending post on this handler.
            handler.postDelayed(this::stopScanOnTimeout, 10000L);
            scanning = true;
            addBleScanCallback(callback);
            BleManager.getInstance().getBluetoothAdapter().startLeScan(leScanCallback);
        }
    }

    public synchronized void startLeScan(UUID[] uuids, BleScanCallback callback) {
        if (!scanning) {
            discoveredNames.clear();
            handler.postDelayed(this::stopScanOnTimeout, 10000L);
            scanning = true;
            addBleScanCallback(callback);
            BleManager.getInstance().getBluetoothAdapter().startLeScan(uuids, leScanCallback);
        }
    }

    public synchronized void stopLeScan() {
        if (scanning) {
            scanning = false;
            handler.removeCallbacksAndMessages(null);
            BleManager.getInstance().getBluetoothAdapter().stopLeScan(leScanCallback);
            notifyScanFinished();
        }
    }

    /**
     * Runs on the main thread from the handler and does not check scanning, because stopLeScan
     * removes this post in the same synchronized step that clears the flag.
     */
    private synchronized void stopScanOnTimeout() {
        scanning = false;
        BleManager.getInstance().getBluetoothAdapter().stopLeScan(leScanCallback);
        notifyScanTimeout();
    }

    private void dispatchScanResult(String mac, String model, int rssi, byte[] scanRecord) {
        for (BleScanCallback callback : callbacks) {
            callback.onLeScan(mac, model, rssi, scanRecord);
        }
    }

    private void notifyScanFinished() {
        // Callbacks are copied and the set is cleared before notifying, so a callback that starts
        // a new scan from onScanFinished is kept for that scan and the loop is not disturbed.
        List<BleScanCallback> scanCallbacks = new ArrayList<>(callbacks);
        callbacks.clear();
        for (BleScanCallback callback : scanCallbacks) {
            callback.onScanFinished();
        }
    }

    private void notifyScanTimeout() {
        List<BleScanCallback> scanCallbacks = new ArrayList<>(callbacks);
        callbacks.clear();
        for (BleScanCallback callback : scanCallbacks) {
            callback.onScanTimeout();
        }
    }
}
