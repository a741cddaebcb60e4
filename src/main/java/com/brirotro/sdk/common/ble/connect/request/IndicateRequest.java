/*
 * Turns indications on or off for one characteristic. process() checks that the characteristic
 * exists and supports indications, then switches local delivery with
 * setCharacteristicNotification. It then writes the enable or disable value into the client
 * characteristic configuration descriptor. The device's acknowledgement arrives in
 * onDescriptorWrite, which finishes the request and notifies an IndicateListener. Each failing
 * step stops the sequence with error code 3200 and leaves earlier steps in place.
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

public class IndicateRequest extends BaseIORequest {

  UUID service;
  UUID character;
  /**
   * When true, ENABLE_INDICATION_VALUE is written to the configuration descriptor; when false,
   * DISABLE_NOTIFICATION_VALUE is written, which also turns indications off.
   */
  boolean enable;

  public IndicateRequest(String mac, IORequestOptions requestOptions, IndicateListener callback, UUID service, UUID character, boolean enable) {
    super(mac, callback, requestOptions);
    this.service = service;
    this.character = character;
    this.enable = enable;
  }

  @Override public String getRequestName() {
    return "IndicateRequest";
  }

  /**
   * Only the status decides the outcome here. The descriptor argument is not inspected, and
   * nothing is logged on this path.
   */
  @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    stopRequestTiming();
    if (status == BluetoothGatt.GATT_SUCCESS) {
      finishRequest();
      if (callback != null && callback instanceof IndicateListener) {
        ((IndicateListener) callback).onComplete();
      }
    } else {
      onError(3200, "set indicate failed");
    }
  }

  @Override public void process() {
    startRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "setCharacteristicIndication for %s, service = 0x%s, character = 0x%s, enable = %b",
          mac, UUIDUtils.to32BitsString(service),
          UUIDUtils.to32BitsString(character), enable));
    }

    BluetoothGattCharacteristic ch = getCharacter(service, character);
    if (ch == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "characteristic not exist!"));

      onError(3200, "characteristic not exist!");
      return;
    }

    // Characteristics whose properties lack indication support are rejected before any GATT call
    // is made.
    if (!BluetoothUtils.isCharacteristicIndicatable(ch)) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "characteristic not indicatable!"));

      onError(3200, "characteristic not indicatable!");
      return;
    }

    BluetoothGatt gatt = getBluetoothGatt();
    if (gatt == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "ble gatt null"));

      onError(3200, "ble gatt null");
      return;
    }
    // This switches only the phone-side delivery of updates. The device starts or stops indicating
    // only once the descriptor write below is acknowledged.
    boolean success = gatt.setCharacteristicNotification(ch, enable);

    if (!success) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "setCharacteristicIndication failed"));

      onError(3200, "setCharacteristicIndication failed");
      return;
    }

    // Without the configuration descriptor there is nowhere to store the setting, so the request
    // fails even though local delivery was already switched above.
    BluetoothGattDescriptor descriptor = ch.getDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG);
    if (descriptor == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "getDescriptor for indicate null!"));

      onError(3200, "getDescriptor for indicate null!");
      return;
    }

    // setValue only stores the bytes on the local descriptor object; writeDescriptor below sends
    // them to the device.
    if (!descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "setValue for indicate descriptor failed!"));

      onError(3200, "setValue for indicate descriptor failed!");
      return;
    }

    // A queued write is answered in onDescriptorWrite. A false return means no answer will come,
    // so the request fails here.
    if (!gatt.writeDescriptor(descriptor)) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "writeDescriptor for indicate failed"));

      onError(3200, "writeDescriptor for indicate failed");
    }

  }

  public interface IndicateListener extends RequestCallback {

    void onComplete();
  }
}
