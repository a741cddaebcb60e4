/*
 * Starts GATT service discovery for the connected device as a queued request and reports success
 * through a DiscoverServiceListener. process() calls discoverServices, and the outcome arrives in
 * onServicesDiscovered, which finishes the request on GATT_SUCCESS and reports error code 3200
 * otherwise. The request timeout comes from a BleConnectOptions instance rather than from the base
 * class.
 */
package com.brirotro.sdk.common.ble.connect.request;

import android.bluetooth.BluetoothGatt;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;

import java.util.Locale;

public class DiscoverService extends BaseIORequest {

  /**
   * Defaults built from a fresh builder until setOptions replaces them. getRequestTimeout reads
   * whichever instance is current, so setOptions has to be called first for a custom discovery
   * timeout to apply.
   */
  private BleConnectOptions options = new BleConnectOptions.Builder().build();

  public DiscoverService(String mac, IORequestOptions requestOptions, DiscoverServiceListener callback) {
    super(mac, callback, requestOptions);
  }

  @Override public String getRequestName() {
    return "DiscoverService";
  }

  @Override public long getRequestTimeout() {
    return options.getServiceDiscoverTimeout();
  }

  @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    stopRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US,
          "onServicesDiscovered for %s: status = %d",
          getBluetoothDevice().getAddress(), status));
    }
    // Any non-success status becomes error 3200, and the listener's onComplete is not called.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      finishRequest();
      if (callback != null && callback instanceof DiscoverServiceListener) {
        ((DiscoverServiceListener) callback).onComplete();
      }
    } else {
      onError(3200, "REQUEST_EXCEPTION");
    }
  }

  @Override public void process() {
    startRequestTiming();

    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "discoverService for %s", mac));
    }

    BluetoothGatt gatt = getBluetoothGatt();
    if (gatt == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "discoverService but gatt is null!"));

      onError(3200, "discoverService but gatt is null!");
      return;
    }

    boolean result = gatt.discoverServices();

    // The result of discoverServices is checked in a task posted to mMainHandler rather than
    // directly, so a failure reaches onError on that handler's thread after process() has
    // returned. When the call returned true, the posted task does nothing.
    mMainHandler.post(new Runnable() {
      @Override public void run() {
        if (!result) {
          if (requestOptions.isLoggable())
            BluetoothLog.e(String.format(Locale.US, "discoverServices failed"));

          onError(3200, "discoverServices failed");
        }
      }
    });

  }

  public void setOptions(BleConnectOptions options) {
    this.options = options;
  }

  public interface DiscoverServiceListener extends RequestCallback {
    void onComplete();
  }

}
