/*
 * One-time startup for the device link. It sends an init command, starts tracking, reports
 * readiness, then registers a GATT session listener that passes write completions and incoming
 * notifications to Tracker. SdkApp.init calls initAll behind its initialized flag.
 */
package com.brirotro.sdk.facade;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.SessionBroadcaster;
import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.reboot.RebootManager;
import com.brirotro.sdk.timeout.AppExecutor;

public class SdkInitializer {

  public static void initAll() {
    sendInitCommand();
    Tracker.startTracking();
    sendStatus();
    setupGattCallback();
  }

  public static void setupGattCallback() {
    CallbackRegistry.getInstance().addSessionListener(new SessionBroadcaster.SessionListener() {
      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Tracker.onWriteComplete();
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] byteBuffer = characteristic.getValue();
        if (byteBuffer == null || byteBuffer.length == 0) return;
        // Reboot packets are handled here and never reach Tracker.onNotify.
        if (RebootManager.getInstance().isRebootPacket(byteBuffer)) {
          RebootManager.getInstance().handleRebootPacket(byteBuffer);
          return;
        }
        // 不足 20 字节的数据先补齐到 20 字节
        if (byteBuffer.length < 20) {
          // For example, a 7-byte value becomes a 20-byte array, and any position copyBytes does
          // not fill keeps the zero Java gives new arrays. Values of 20 bytes or more pass through
          // unchanged, so longer ones are not cut.
          byte[] padded = new byte[20];
          AppExecutor.copyBytes(byteBuffer, padded);
          Tracker.onNotify(padded);
        } else {
          Tracker.onNotify(byteBuffer);
        }
      }
    });
  }

  public static void sendInitCommand() {
    boolean isWrite = true;
    boolean isCombined = false;
    Tracker.sendInit(isWrite, isCombined, "".getBytes());
  }

  public static void sendStatus() {
    // A ready BindManager maps to 1, otherwise 0.
    Tracker.sendStatus(BindManager.isReady() ? 1 : 0);
  }


}
