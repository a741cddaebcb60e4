package com.brirotro.sdk.step;

import com.brirotro.sdk.connect.TargetScanner;
import com.brirotro.sdk.device.BleBand;

/**
 * Scans for the watch to upgrade through TargetScanner. A watch found already in DFU mode goes
 * straight to the transfer, any other to entering DFU mode; a scan that fails or ends without it
 * is a scan failure.
 */
public class DeviceScanner {

    public interface DeviceScannerListener {
        void onDeviceFound(BleBand bleDevice);

        void onScanFailed();

        void startDfuTransfer();

        void enterDfuMode(BleBand bleDevice);
    }

    public DeviceScannerListener listener;

    public void startScan(DeviceScannerListener listener, String macAddress) {
        this.listener = listener;
        TargetScanner.scan(macAddress, new TargetScanner.ScanCallback() {
            @Override
            public void onDeviceNotFound() {
                scanFailed();
            }

            @Override
            public void onDeviceFound(BleBand bleDevice) {
                DeviceScannerListener current = DeviceScanner.this.listener;
                if (current == null) {
                    return;
                }
                if (bleDevice.isDfu) {
                    current.startDfuTransfer();
                } else {
                    current.enterDfuMode(bleDevice);
                }
            }

            @Override
            public void onScanFailed() {
                scanFailed();
            }

            @Override
            public boolean shouldConnectDirect(String address) {
                return false;
            }
        });
    }

    private void scanFailed() {
        if (listener != null) {
            listener.onScanFailed();
        }
    }

    public void release() {
        listener = null;
        TargetScanner.stop();
    }
}
