/*
 * Asks the connected device for a new ATT MTU and reports the negotiated result. process() calls
 * requestMtu. onMtuChanged then finishes the request and passes the resulting MTU and status to an
 * MtuListener.
 */
package com.brirotro.sdk.common.ble.connect.request;

import android.bluetooth.BluetoothGatt;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;

import java.util.Locale;

public class MtuRequest extends BaseIORequest {

  /**
   * The MTU to request. The value reported back in onMtuChanged can differ from it, because the
   * two sides negotiate.
   */
  int mtu;

  public MtuRequest(String mac, IORequestOptions requestOptions, MtuListener callback, int mtu) {
    super(mac, callback, requestOptions);
    this.mtu = mtu;
  }

  @Override public String getRequestName() {
    return "MtuRequest";
  }

  /**
   * Unlike the other requests, every status finishes the request and reaches the listener, which
   * must check status itself. onError is never called from this callback.
   */
  @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    stopRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "onMtuChanged for %s, mtu = %d, status = %d",
          getBluetoothDevice().getAddress(), mtu, status));
    }
    finishRequest();
    if (callback != null && callback instanceof MtuListener) {
      ((MtuListener) callback).onComplete(mtu, status);
    }
  }

  /**
   * The annotation marks that requestMtu needs Lollipop or later. Only a null GATT handle or a
   * false return from requestMtu becomes error 3200 here.
   */
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP) @Override public void process() {
    startRequestTiming();

    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "requestMtu for %s, mtu = %d",
          mac, mtu));
    }

    BluetoothGatt gatt = getBluetoothGatt();
    if (gatt == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "ble gatt null"));

      onError(3200, "ble gatt null");
      return;
    }

    boolean success = gatt.requestMtu(mtu);

    if (!success) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "requestMtu failed"));

      onError(3200, "requestMtu failed");
    }

  }

  public interface MtuListener extends RequestCallback {
    void onComplete(int mtu, int status);
  }
}
