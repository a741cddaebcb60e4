/*
 * Writes a byte value to one GATT descriptor as a sequence of chunk writes rather than a single
 * write. The constructor splits the value into 20-byte pieces in valueArray. process() validates
 * the characteristic, descriptor and GATT handle and sends the chunk at offset 0. Each
 * onDescriptorWrite callback checks the acknowledged value, advances offset and sends the next
 * chunk. The request finishes, and the listener receives the whole original value, only after the
 * last chunk succeeds; any failure along the way ends it with error code 3200.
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
import com.brirotro.sdk.common.utils.ArrayUtils;
import com.brirotro.sdk.common.utils.ByteUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DescriptorWrite extends BaseIORequest {

  UUID service;
  UUID character;
  UUID descriptor;
  /**
   * The original, unsplit value, kept for logging and for the final onComplete call; the writes
   * themselves use valueArray.
   */
  byte[] value;
  /**
   * Index of the chunk currently in flight. process() sends chunk 0, and onDescriptorWrite
   * advances the index by one per successful acknowledgement.
   */
  volatile int offset = 0;

  List<byte[]> valueArray;

  public DescriptorWrite(String mac, IORequestOptions requestOptions, DescriptorWriteListener callback,
                         UUID service, UUID character, UUID descriptor, byte[] value) {
    super(mac, callback, requestOptions);
    this.service = service;
    this.character = character;
    this.descriptor = descriptor;
    this.value = value;
    valueArray = ArrayUtils.spliceArrays(value, 20);
  }

  /**
   * Used for the first write and for every follow-up write; a null chunk is sent as an empty
   * array. A false return from writeDescriptor means the write was not queued and no callback will
   * come for it, so the request fails immediately.
   */
  private void doWriteValue(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
    descriptor.setValue(value == null ? ByteUtils.EMPTY_BYTES : value);
    if (!gatt.writeDescriptor(descriptor)) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "writeDescriptor failed"));

      onError(3200, "writeDescriptor failed");
    }
  }

  @Override public String getRequestName() {
    return "DescriptorWrite";
  }

  @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    stopRequestTiming();
    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US,
          "onDescriptorWrite for %s: status = %d, service = 0x%s, character = 0x%s, descriptor = 0x%s",
          getBluetoothDevice().getAddress(), status,
          descriptor.getCharacteristic().getService().getUuid(),
          descriptor.getCharacteristic().getUuid(),
          descriptor.getUuid()));
    }
    // the value is written in 20-byte chunks; finish after the last chunk, otherwise write the next one
    if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(valueArray.get(offset), descriptor.getValue())) {
      // The chunk was acknowledged and matched. With three chunks, offset runs 0, 1, 2, and the
      // request completes when the acknowledgement for offset 2 arrives (size 3 minus 1).
      if (offset == valueArray.size() - 1) {

        finishRequest();
        if (callback != null && callback instanceof DescriptorWriteListener) {
          ((DescriptorWriteListener) callback).onComplete(descriptor, status, value);
        }
      } else {
        offset++;
        // Timing was stopped when this acknowledgement arrived, so it is restarted for the next
        // chunk.
        startRequestTiming();
        doWriteValue(gatt, descriptor, valueArray.get(offset));
      }

    } else {
      // Reached on a non-success status, or when the descriptor's value differs from the chunk
      // just sent; the remaining chunks are never written.
      onError(3200, "write descriptor exception");
    }
  }

  @Override public void process() {
    startRequestTiming();

    if (requestOptions.isLoggable()) {
      BluetoothLog.v(String.format(Locale.US, "writeDescriptor for %s: service = 0x%s, character = 0x%s, descriptor = 0x%s, value = 0x%s",
          getBluetoothDevice().getAddress(), UUIDUtils.to32BitsString(service),
          UUIDUtils.to32BitsString(character), UUIDUtils.to32BitsString(descriptor), ByteUtils.byteToString(value)));
    }

    BluetoothGattCharacteristic ch = getCharacter(service, character);
    if (ch == null) {
      if (requestOptions.isLoggable())
        BluetoothLog.e(String.format(Locale.US, "characteristic not exist!"));

      onError(3200, "characteristic not exist!");
      return;
    }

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

    // On a fresh request offset is 0, so this sends the first chunk. Later chunks are sent only
    // from onDescriptorWrite.
    doWriteValue(gatt, des, valueArray.get(offset));

  }

  public interface DescriptorWriteListener extends RequestCallback {
    void onComplete(BluetoothGattDescriptor descriptor, int status, byte[] value);
  }
}
