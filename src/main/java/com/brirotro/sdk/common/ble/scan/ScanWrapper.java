package com.brirotro.sdk.common.ble.scan;

/**
 * One requested scan: its options and the listener that asked for it.
 */
public class ScanWrapper {
    public final ScanOptions options;
    public final BleScanListener listener;

    public ScanWrapper(ScanOptions options, BleScanListener listener) {
        this.options = options;
        this.listener = listener;
    }
}
