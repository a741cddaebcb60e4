package com.brirotro.sdk.device7;

import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.common.ble.scan.BleScanManager;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.model.Device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Runs DeviceHub's scans: each listener gets a VitalScanWrapper that turns scan results into
 * devices on the BLE scan manager; every device found is kept in the DeviceCache.
 */
public class ScanManager {
    private static final ScanManager INSTANCE = new ScanManager();

    /** Keyed by the caller's listener, which the wrapper only holds weakly. */
    private final Map<BluetoothScanListener, VitalScanWrapper> scans = new ConcurrentHashMap<>();

    public static ScanManager getInstance() {
        return INSTANCE;
    }

    public void startScan(ScanOptions options, BluetoothScanListener listener) {
        VitalScanWrapper wrapper = new VitalScanWrapper(options, listener) {
            @Override
            public void onScanResult(ScanResult scanResult) {
                super.onScanResult(scanResult);
                Device found = toDevice(scanResult);
                int index = found == null ? -1 : devices.indexOf(found);
                if (index >= 0) {
                    DeviceCache.getInstance().put(devices.get(index));
                }
            }
        };
        VitalScanWrapper previous = scans.put(listener, wrapper);
        if (previous != null) {
            scanner().stopScanning(previous);
        }
        scanner().startScan(options, wrapper);
    }

    /** Stops the scan of this listener, or every scan when the listener is null. */
    public void stopScan(BluetoothScanListener listener) {
        if (listener == null) {
            for (VitalScanWrapper wrapper : scans.values()) {
                scanner().stopScanning(wrapper);
            }
            scans.clear();
            return;
        }
        VitalScanWrapper wrapper = scans.remove(listener);
        if (wrapper != null) {
            scanner().stopScanning(wrapper);
        }
    }

    private static BleScanManager scanner() {
        return BleScanManager.getInstance(DeviceHub.getInstance().context);
    }
}
