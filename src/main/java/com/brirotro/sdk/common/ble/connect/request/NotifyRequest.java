/*
 * Turns notifications on or off for one characteristic. process() verifies that the characteristic
 * exists and supports notifications, then switches local delivery with
 * setCharacteristicNotification. It then writes the enable or disable value into the client
 * characteristic configuration descriptor. The device answers in onDescriptorWrite, which finishes
 * the request and tells a NotifyChangeListener the state that was asked for. Any failing step
 * reports error code 3200 and stops there, leaving earlier steps in place.
 */
package com.brirotro.sdk.common.ble.connect.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.brirotro.sdk.common.ble.BleConstants;
import com.brirotro.sdk.common.ble.UUIDUtils;
import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.ble.utils.BluetoothUtils;

import java.util.Locale;
import java.util.UUID;

public class NotifyRequest extends BaseIORequest {

  UUID service;
  UUID character;
  /**
   * When true, ENABLE_NOTIFICATION_VALUE is written to the configuration descriptor; when false,
   * DISABLE_NOTIFICATION_VALUE is written.
   */
  boolean enable;

  public NotifyRequest(String mac, IORequestOptions requestOptions, NotifyChangeListener callback, UUID service, UUID character, boolean enable) {
    super(mac, callback, requestOptions);
    this.service = service;
    this.character = character;
    this.enable = enable;
  }

  @Override public String getRequestName() {
    return "NotifyRequest";
  }

  /**
   * Any descriptor-write callback routed to this request is treated as its answer; only the status
   * decides success, and the descriptor is used just for logging.
   */
  @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    stopRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US,
          "onCharacteristicNotificationSet for %s: status = %d, service = 0x%s, character = 0x%s, descriptor = 0x%s",
          getBluetoothDevice().getAddress(), status,
          UUIDUtils.to32BitsString(descriptor.getCharacteristic().getService().getUuid()),
          UUIDUtils.to32BitsString(descriptor.getCharacteristic().getUuid()),
          UUIDUtils.to32BitsString(descriptor.getUuid())));
    }

    if (status == BluetoothGatt.GATT_SUCCESS) {
      finishRequest();
      // The listener receives the requested enable flag, not a value read back from the
      // descriptor.
      if (callback != null && callback instanceof NotifyChangeListener) {
        ((NotifyChangeListener) callback).onComplete(enable);
      }
    } else {
      onError(3200, "set notify failed");
    }
  }

  @Override public void process() {
    startRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "setCharacteristicNotification for %s, service = %s, character = %s, enable = %b",
          mac, UUIDUtils.to32BitsString(service), UUIDUtils.to32BitsString(character), enable));
    }

    BluetoothGattCharacteristic ch = getCharacter(service, character);
    if (ch == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "characteristic not exist!"));

      onError(3200, "characteristic not exist!");
      return;
    }

    // Characteristics whose properties lack notification support are rejected before any GATT call
    // is made.
    if (!BluetoothUtils.isCharacteristicNotifyable(ch)) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "characteristic not notifyable!"));

      onError(3200, "characteristic not notifyable!");
      return;
    }

    BluetoothGatt gatt = getBluetoothGatt();
    if (gatt == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "ble gatt null"));

      onError(3200, "ble gatt null");
      return;
    }
    // This switches only the phone-side delivery of changes. The device starts or stops sending
    // them only after the descriptor write below succeeds.
    boolean success = gatt.setCharacteristicNotification(ch, enable);

    if (!success) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "setCharacteristicNotification failed"));

      onError(3200, "setCharacteristicNotification failed");
      return;
    }

    // If the descriptor is missing, the request fails without undoing the local switch made just
    // above.
    BluetoothGattDescriptor descriptor = ch.getDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG);
    if (descriptor == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "getDescriptor for notify null!"));

      onError(3200, "getDescriptor for notify null!");
      return;
    }

    // setValue stores the bytes on the local descriptor object only; nothing reaches the device
    // until writeDescriptor is called.
    if (!descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "setValue for notify descriptor failed!"));

      onError(3200, "setValue for notify descriptor failed!");
      return;
    }

    // A queued write is answered in onDescriptorWrite. A false return means no answer will come,
    // so the request fails at once.
    if (!gatt.writeDescriptor(descriptor)) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "writeDescriptor for notify failed"));

      onError(3200, "writeDescriptor for notify failed");
    }

  }

  /**
   * Called only on a successful descriptor write. enabled is the flag given to the constructor.
   */
  public interface NotifyChangeListener extends RequestCallback {
    void onComplete(boolean enabled);
  }
}
