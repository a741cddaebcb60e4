package com.brirotro.sdk.connect;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ScanCallbacks;
import com.brirotro.sdk.device.BleBand;

/**
 * Scans (through ScanManager) for the watch of one address. The callback hears of the watch when
 * it is found; at the end of a scan that did not find it, shouldConnectDirect may connect it
 * anyway, else onDeviceNotFound; onScanFailed when no scan could start.
 */
public class TargetScanner {

    public interface ScanCallback {
        void onDeviceNotFound();

        void onDeviceFound(BleBand bleDevice);

        void onScanFailed();

        boolean shouldConnectDirect(String address);
    }

    /** The listener of the scan in progress, null when none is. */
    public static TargetListener listener;

    public static void scan(String address, ScanCallback callback) {
        stop();
        listener = new TargetListener(address, callback);
        CallbackRegistry.getInstance().addScanListener(listener);
        ScanManager.getInstance().startScan(ScanManager.DEFAULT_SCAN_DURATION_MS);
        if (!ScanManager.getInstance().scanning) {
            finish();
            callback.onScanFailed();
        }
    }

    public static void stop() {
        if (listener != null) {
            finish();
            ScanManager.getInstance().stopScanDevices();
        }
    }

    public static boolean isScanning() {
        return listener != null;
    }

    public static void finish() {
        CallbackRegistry.getInstance().removeScanListener(listener);
        listener = null;
    }

    public static class TargetListener implements ScanCallbacks.ScanListener2 {
        public final String address;
        public final ScanCallback callback;
        /**
         * Set when this scan starts; an end without a start (Bluetooth off) is scan()'s to report,
         * as onScanFailed.
         */
        public boolean started;

        public TargetListener(String address, ScanCallback callback) {
            this.address = address;
            this.callback = callback;
        }

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onFindDevice(BleBand device) {
            if (listener == this && address.equalsIgnoreCase(device.address)) {
                stop();
                callback.onDeviceFound(device);
            }
        }

        @Override
        public void onScanFinished() {
            if (listener == this && started) {
                finish();
                if (!callback.shouldConnectDirect(address)) {
                    callback.onDeviceNotFound();
                }
            }
        }
    }
}
