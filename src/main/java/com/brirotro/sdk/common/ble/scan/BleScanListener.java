package com.brirotro.sdk.common.ble.scan;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Events of one scan: start, each result, stop (also at its timeout) and errors.
 */
public interface BleScanListener {
    void onStart();

    void onScanResult(ScanResult result);

    void onStop();

    void onError(int code, String msg);
}
