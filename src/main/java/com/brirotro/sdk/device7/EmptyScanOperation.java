/*
 * Scan operation that does nothing: starting or stopping a scan returns at once without ever
 * calling the listener.
 */
package com.brirotro.sdk.device7;

import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.IScanOperation;
import com.brirotro.sdk.common.ble.scan.ScanOptions;

public class EmptyScanOperation implements IScanOperation {
    @Override
    public void startScan(ScanOptions options, BleScanListener scanListener) {

    }

    @Override
    public void stopScanning(BleScanListener scanListener) {

    }
}
