/*
 * Runs entirely within process and waits for no GATT callback, so no request timer is started. It
 * calls the reflective refresh, finishes the request and reports whether the refresh went through.
 * A missing GATT is not an error here: it simply reports false.
 */
package com.brirotro.sdk.common.ble.connect.request;

import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothUtils;

/**
 * Clears the device's cached GATT services, so the next discovery reads them anew.
 */
public class RefreshCache extends BaseIORequest {

  public RefreshCache(String mac, RefreshCacheListener callback) {
    // The caller passes no options, so default-built ones are used.
    super(mac, callback, new IORequestOptions.Builder().build());
  }

  @Override public String getRequestName() {
    return "RefreshCache";
  }

  @Override public void process() {
    boolean refreshed = BluetoothUtils.refreshGattCache(getBluetoothGatt());
    // The listener is held in a local first, so the call below does not depend on the callback
    // field's state after finishing.
    RequestCallback listener = callback;
    finishRequest();
    if (listener instanceof RefreshCacheListener) {
      ((RefreshCacheListener) listener).onComplete(refreshed);
    }
  }

  public interface RefreshCacheListener extends RequestCallback {
    void onComplete(boolean refreshed);
  }
}
