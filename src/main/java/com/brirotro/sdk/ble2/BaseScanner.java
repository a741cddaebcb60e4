/*
 * Subclasses start and stop scanning; this base class routes every device that the adapter reports
 * to scanResultHandler, along with whichever listener field is set at that moment.
 */
package com.brirotro.sdk.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * A scanner over one adapter; every device it finds goes to its result handler.
 */
public abstract class BaseScanner implements BluetoothAdapter.LeScanCallback {

    public final BluetoothAdapter adapter;
    public final ScanResultHandler scanResultHandler;
    public ConnectionStateListener listener;
    public Context context;

    public BaseScanner(BluetoothAdapter adapter, ScanResultHandler scanResultHandler) {
        this.adapter = adapter;
        this.scanResultHandler = scanResultHandler;
    }

    public abstract void startScan(ConnectionStateListener listener, Context context);

    public abstract void stopScan();

    /**
     * The listener is read on each result, so results arriving after it changes go to the new
     * listener, and a null one is passed on as null.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        scanResultHandler.onScanResult(device, rssi, scanRecord, listener);
    }
}
