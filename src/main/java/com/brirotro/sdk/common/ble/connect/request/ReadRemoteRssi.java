/*
 * Reads the signal strength of a live connection as one queued request. process starts the timer
 * and asks the GATT for a reading. The stack's onReadRemoteRssi callback stops the timer, finishes
 * the request and passes the value and status to the ReadRssiListener. Both failure paths use code
 * 3200 and differ only in their message.
 */
package com.brirotro.sdk.common.ble.connect.request;

import android.bluetooth.BluetoothGatt;

import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;

import java.util.Locale;

public class ReadRemoteRssi extends BaseIORequest {

  public ReadRemoteRssi(String mac, IORequestOptions requestOptions, ReadRssiListener callback) {
    super(mac, callback, requestOptions);
  }

  @Override public String getRequestName() {
    return "ReadRemoteRssi";
  }

  @Override public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    stopRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "onReadRemoteRssi for %s, rssi = %d, status = %d", mac, rssi, status));
    }
    finishRequest();
    // rssi is in dBm, and status is the GATT status, where 0 is success. Both come straight from
    // the stack.
    if (callback instanceof ReadRssiListener) {
      ((ReadRssiListener) callback).onComplete(rssi, status);
    }
  }

  @Override public void process() {
    startRequestTiming();
    BluetoothGatt gatt = getBluetoothGatt();
    if (gatt == null) {
      onError(3200, "ble gatt null");
      return;
    }
    // A false return means no onReadRemoteRssi will follow.
    if (!gatt.readRemoteRssi()) {
      // The timer started above is still running at this point; the request ends through onError.
      onError(3200, "readRemoteRssi failed");
    }
  }

  public interface ReadRssiListener extends RequestCallback {
    void onComplete(int rssi, int status);
  }
}
