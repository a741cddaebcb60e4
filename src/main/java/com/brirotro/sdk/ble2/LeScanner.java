/*
 * Scans for BLE devices by passing this scanner itself to the adapter's startLeScan as the
 * callback, after storing the listener and context in startScan.
 */
package com.brirotro.sdk.ble2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Scan for devices along the old-school way: with a direct callback.
 */
public final class LeScanner
  extends BaseScanner {

  public LeScanner(BluetoothAdapter adapter, ScanResultHandler scanResultHandler) {
    super(adapter, scanResultHandler);

  }

  @Override
  public void startScan(ConnectionStateListener listener, Context context) {
    this.listener = listener;
    this.context = context;
    this.adapter.startLeScan(this);
  }

  @Override
  public void stopScan() {
    // The scan only stops if this is the same object that was given to startLeScan.
    this.adapter.stopLeScan(this);
  }
}
