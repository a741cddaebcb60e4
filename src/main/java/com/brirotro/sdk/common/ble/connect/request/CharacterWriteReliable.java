/*
 * Writes one characteristic inside a reliable-write transaction. process sets the value, calls
 * beginReliableWrite and then writeCharacteristic. onCharacteristicWrite compares the echoed value
 * with the requested one. It commits with executeReliableWrite, or aborts and reports 3208.
 * onReliableWriteCompleted ends the request. Timing starts in process and stops only in that final
 * callback, so one timeout window covers the write, the check and the commit.
 */
package com.brirotro.sdk.common.ble.connect.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.common.ble.UUIDUtils;
import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.ble.utils.BluetoothUtils;
import com.brirotro.sdk.common.utils.ByteUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class CharacterWriteReliable extends BaseIORequest {

    UUID service;
    UUID character;
    byte[] value;

    /**
     * Captured in onCharacteristicWrite so that the completion callback, which gets no
     * characteristic from the stack, can pass it to the listener.
     */
    private BluetoothGattCharacteristic characteristic;

    public CharacterWriteReliable(String mac,
                                  final CharacterWriteReliableListener listener,
                                  UUID service, UUID character, byte[] value) {
        this(mac, null, listener, service, character, value);
    }

    public CharacterWriteReliable(String mac, IORequestOptions requestOptions,
                                  final CharacterWriteReliableListener listener,
                                  UUID service, UUID character, byte[] value) {
        super(mac, listener, requestOptions);

        this.service = service;
        this.character = character;
        this.value = value;
    }

    @Override
    public String getRequestName() {
        return CharacterWrite.class.getSimpleName();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.characteristic = characteristic;

        if (requestOptions.isLoggable()) {
            BluetoothLog.v(String.format(Locale.US,
                    "onCharacteristicWriteReliable for %s: status = %d, service = 0x%s, character = 0x%s, value = %s",
                    getBluetoothDevice().getAddress(),
                    status,
                    UUIDUtils.to32BitsString(characteristic.getService().getUuid()),
                    UUIDUtils.to32BitsString(characteristic.getUuid()),
                    ByteUtils.byteToString(characteristic.getValue())));
        }

        // A null value was written as an empty array in process, so it is compared as one. For
        // example, null leads to a write of zero bytes, and an echo of zero bytes matches.
        if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(value == null ? ByteUtils.EMPTY_BYTES : value, characteristic.getValue())) {
            // The commit result arrives later through onReliableWriteCompleted, and the request
            // stays open until then.
            gatt.executeReliableWrite();
        } else {
            // The pending transaction is dropped before the error is reported, so the device does
            // not keep the queued write.
            gatt.abortReliableWrite();
            onError(3208, "onCharacteristicWriteReliable exception, status = " + status);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // This is the only place the timing stops, so a commit that never completes ends as a
        // timeout.
        stopRequestTiming();

        if (requestOptions.isLoggable()) {
            BluetoothLog.v(String.format(Locale.US,
                    "onCharacteristicReliableWriteComplete for %s: status = %d, service = 0x%s, character = 0x%s, value = %s",
                    getBluetoothDevice().getAddress(),
                    status,
                    UUIDUtils.to32BitsString(service),
                    UUIDUtils.to32BitsString(character),
                    ByteUtils.byteToString(value)));
        }

        // Only a successful commit finishes the request and calls the listener. The value passed
        // on is the requested value, not the echo.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            finishRequest();
            if (callback != null && callback instanceof CharacterWriteReliableListener) {
                ((CharacterWriteReliableListener) callback).onComplete(characteristic, status, value);
            }
        } else {
            onError(3208, "on characteristic write exception, status = " + status);
        }
    }

    @Override
    public void process() {
        startRequestTiming();

        if (requestOptions.isLoggable()) {
            BluetoothLog.v(String.format(Locale.US,
                    "writeCharacteristicReliable for %s: service = 0x%s, character = 0x%s, value = 0x%s",
                    getBluetoothDevice().getAddress(),
                    UUIDUtils.to32BitsString(service),
                    UUIDUtils.to32BitsString(character),
                    ByteUtils.byteToString(this.value)));
        }

        BluetoothGattCharacteristic gattCharacter = getCharacter(service, this.character);

        if (gattCharacter == null) {
            if(requestOptions.isLoggable()){
                BluetoothLog.e(String.format(Locale.US, "characteristic not exist!"));
            }
            onError(3200, "characteristic not exist!");
            return;
        } else if (!BluetoothUtils.isCharacteristicWritable(gattCharacter)) {
            if(requestOptions.isLoggable()){
                BluetoothLog.e(String.format(Locale.US, "characteristic not writable!"));
            }
            onError(3200, "characteristic not writable!");
            return;
        }

        BluetoothGatt bluetoothGatt = getBluetoothGatt();

        if (bluetoothGatt == null) {
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "ble gatt null"));
            }
            onError(3200, "ble gatt null");
            return;
        }

        // The value must be set before the write is queued, because writeCharacteristic sends
        // whatever the characteristic holds.
        gattCharacter.setValue(value == null ? ByteUtils.EMPTY_BYTES : value);

        // beginReliableWrite must come before the write so that the write joins the transaction
        // and its echo can be checked before committing.
        bluetoothGatt.beginReliableWrite();

        boolean writeResult = bluetoothGatt.writeCharacteristic(gattCharacter);

        if (!writeResult) {
            // The transaction is aborted when the stack refuses the write, so it does not stay
            // open with nothing queued.
            bluetoothGatt.abortReliableWrite();
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "writeCharacteristic failed"));
            }
            onError(3200, "writeCharacteristic failed");
        }
    }

    public interface CharacterWriteReliableListener extends RequestCallback {
        void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data);
    }
}
