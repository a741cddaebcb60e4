/*
 * Reads one GATT descriptor, found by service, characteristic and descriptor UUIDs, as a queued
 * BLE request. process() starts the request timer, resolves the characteristic and then the
 * descriptor, checks for a GATT handle and issues the asynchronous read. Each missing piece, and a
 * rejected read, is reported through onError with code 3200. The answer arrives later in
 * onDescriptorRead, which stops the timer and, on success, finishes the request before passing the
 * descriptor's value to a DescriptorReadListener.
 */
package com.brirotro.sdk.common.ble.connect.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.brirotro.sdk.common.ble.UUIDUtils;
import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;

import java.util.Locale;
import java.util.UUID;

public class DescriptorRead extends BaseIORequest {

  /**
   * The target UUIDs are fixed at construction but looked up only in process(), so a
   * characteristic or descriptor the device did not expose fails there, not here.
   */
  UUID service;
  UUID character;
  UUID descriptor;

  /**
   * The base class holds the callback as a plain RequestCallback, which is why the result handler
   * checks instanceof DescriptorReadListener before delivering onComplete.
   */
  public DescriptorRead(String mac, IORequestOptions requestOptions, DescriptorReadListener callback,
                        UUID service, UUID character, UUID descriptor) {
    super(mac, callback, requestOptions);
    this.service = service;
    this.character = character;
    this.descriptor = descriptor;
  }

  @Override public String getRequestName() {
    return "DescriptorRead";
  }

  /**
   * Timing stops as soon as any answer arrives, whatever its status.
   */
  @Override public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    stopRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US,
          "onDescriptorRead for %s: status = %d, service = 0x%s, character = 0x%s, descriptor = 0x%s",
          getBluetoothDevice().getAddress(), status, UUIDUtils.to32BitsString(descriptor.getCharacteristic().getService().getUuid()),
          UUIDUtils.to32BitsString(descriptor.getCharacteristic().getUuid()),
          UUIDUtils.to32BitsString(descriptor.getUuid())));
    }

    // Only GATT_SUCCESS counts as success. Any other status becomes error 3200, and the listener's
    // onComplete is not called. On success, finishRequest runs before the listener is told.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      finishRequest();
      if (callback != null && callback instanceof DescriptorReadListener) {
        ((DescriptorReadListener) callback).onComplete(descriptor, status, descriptor.getValue());
      }
    } else {
      onError(3200, "onDescriptorRead exception");
    }
  }

  @Override public void process() {
    startRequestTiming();

    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "readDescriptor for %s: service = 0x%s, character = 0x%s, descriptor = 0x%s",
          getBluetoothDevice().getAddress(), UUIDUtils.to32BitsString(service),
          UUIDUtils.to32BitsString(character), UUIDUtils.to32BitsString(descriptor)));
    }

    BluetoothGattCharacteristic ch = getCharacter(service, character);
    if (ch == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "characteristic not exist!"));

      onError(3200, "characteristic not exist!");
      return;
    }

    // The descriptor is looked up on the characteristic resolved above; a UUID not present on that
    // characteristic yields null.
    BluetoothGattDescriptor des = ch.getDescriptor(descriptor);
    if (des == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "descriptor not exist"));

      onError(3200, "descriptor not exist");
      return;
    }

    BluetoothGatt gatt = getBluetoothGatt();
    if (gatt == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "ble gatt null"));

      onError(3200, "ble gatt null");
      return;
    }

    // A true return only means the read was queued, and the value comes back through
    // onDescriptorRead. A false return means no answer will come, so it is reported as an error at
    // once.
    boolean success = gatt.readDescriptor(des);

    if (!success) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "readDescriptor failed"));

      onError(3200, "readDescriptor failed");
    }

  }

  /**
   * Called only from the success branch, so status is always GATT_SUCCESS, and value is the
   * descriptor's value at callback time.
   */
  public interface DescriptorReadListener extends RequestCallback {
    void onComplete(BluetoothGattDescriptor descriptor, int status, byte[] value);
  }
}
