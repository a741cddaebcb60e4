/*
 * Connection lifecycle contract: implementers must provide connect and the three state queries,
 * while the disconnect variants default to doing nothing.
 */
package com.brirotro.sdk.common.ble.connect.base;

import com.brirotro.sdk.common.ble.connect.BleConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;

public interface IConnectOperation {

  void connect(BleConnectOptions options, BleConnectListener callback);

  default void disconnect() {
  }

  default void disconnect(BleConnectListener l) {
  }

  default void disconnectQuietly() {
  }

  boolean isConnected();

  boolean isConnecting();

  boolean isDisconnecting();
}
