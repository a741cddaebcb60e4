/*
 * Reads a connection's current transmit and receive PHY as one queued request. process starts the
 * request timer and calls readPhy. The stack's onPhyRead callback then stops the timer, finishes
 * the request and passes the three values to the PhyListener. A missing GATT ends the request
 * through onError before any Bluetooth call.
 */
package com.brirotro.sdk.common.ble.connect.request;

import android.bluetooth.BluetoothGatt;

import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;

import java.util.Locale;

public class ReadPhyRequest extends BaseIORequest {

  public ReadPhyRequest(String mac, IORequestOptions requestOptions, PhyListener callback) {
    super(mac, callback, requestOptions);
  }

  @Override public String getRequestName() {
    return "ReadPhyRequest";
  }

  @Override public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    // Stopping the timer first keeps the timeout from firing on a request that has already been
    // answered.
    stopRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "onPhyRead for %s, tx = %d, rx = %d, status = %d", mac, txPhy, rxPhy, status));
    }
    // The request leaves the dispatcher before the listener is told, so the listener is not run
    // while this request is still current.
    finishRequest();
    if (callback instanceof PhyListener) {
      ((PhyListener) callback).onComplete(txPhy, rxPhy, status);
    }
  }

  @Override public void process() {
    startRequestTiming();
    BluetoothGatt gatt = getBluetoothGatt();
    if (gatt == null) {
      // Code 3200 with "ble gatt null" is the same pair ReadRemoteRssi uses for a missing GATT.
      onError(3200, "ble gatt null");
      return;
    }
    // readPhy returns nothing; the answer comes through onPhyRead.
    gatt.readPhy();
  }

  public interface PhyListener extends RequestCallback {
    void onComplete(int txPhy, int rxPhy, int status);
  }
}
