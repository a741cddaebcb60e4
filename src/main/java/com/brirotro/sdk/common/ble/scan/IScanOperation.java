package com.brirotro.sdk.common.ble.scan;

/**
 * A way of scanning for devices: started with options and a listener, stopped by the same listener.
 */
public interface IScanOperation {
    void startScan(ScanOptions options, BleScanListener scanListener);

    void stopScanning(BleScanListener scanListener);
}
