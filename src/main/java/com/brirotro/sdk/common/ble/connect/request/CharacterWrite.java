/*
 * Writes a value to a characteristic in pieces, one write per callback round. The constructor
 * splits the value with ArrayUtils.spliceArrays(value, 20). process validates the target and
 * writes the piece at offset 0. Each onCharacteristicWrite checks the status and the echoed bytes.
 * It then either writes the next piece with fresh timing, or, after the last piece, finishes the
 * request and reports the full original value. offset is the only state shared between process and
 * the callbacks, and only the callback advances it.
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
import com.brirotro.sdk.common.utils.ArrayUtils;
import com.brirotro.sdk.common.utils.ByteUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CharacterWrite extends BaseIORequest {

    UUID service;
    UUID character;
    byte[] value;

    /**
     * The index of the piece in flight. It is volatile because GATT callbacks may run on a
     * different thread from process.
     */
    volatile int offset = 0;
    List<byte[]> valueArray;



    public CharacterWrite(String mac, IORequestOptions requestOptions,
                          final CharacterWriteListener listener,
                          UUID service, UUID character, byte[] value) {
        super(mac, listener, requestOptions);

        this.service = service;
        this.character = character;
        this.value = value;
        this.valueArray = ArrayUtils.spliceArrays(value,20);

    }

    /**
     * A null piece is sent as an empty array. A refused write raises 3200 at once because no
     * callback will follow.
     */
    private void doWriteValue(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacter, byte[] value) {
        gattCharacter.setValue(value == null ? ByteUtils.EMPTY_BYTES : value);
        boolean writeResult = bluetoothGatt.writeCharacteristic(gattCharacter);

        if (!writeResult) {
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "writeCharacteristic failed"));
            }
            onError(3200, "writeCharacteristic failed");
        }
    }

    @Override
    public String getRequestName() {
        return CharacterWrite.class.getSimpleName();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        stopRequestTiming();

        byte[] data = characteristic.getValue();

        if (requestOptions.isLoggable()) {
            BluetoothLog.v(String.format(Locale.US,
                    "onCharacteristicWrite for %s: status = %d, service = 0x%s, character = 0x%s, value = %s",
                    getBluetoothDevice().getAddress(),
                    status,
                    UUIDUtils.to32BitsString(characteristic.getService().getUuid()),
                    UUIDUtils.to32BitsString(characteristic.getUuid()),
                    ByteUtils.byteToString(data)));
        }

        // The bytes the stack reports after a write must equal the piece just sent. A mismatch is
        // treated like a failed status.
        if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(valueArray.get(offset),data)) {
            // With three pieces, offset moves 0, 1, 2, and completion fires on the callback where
            // offset equals 2, which is size minus one.
            if(offset == valueArray.size()-1){
                finishRequest();
                if (callback != null && callback instanceof CharacterWriteListener) {
                    ((CharacterWriteListener) callback).onComplete(characteristic, status, value);
                }
            }else {
                offset++;
                // Timing restarts for each piece, so each round trip gets its own timeout window
                // instead of sharing one.
                startRequestTiming();
                doWriteValue(gatt,characteristic,valueArray.get(offset));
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
                    "writeCharacteristic for %s: service = 0x%s, character = 0x%s, value = 0x%s",
                    getBluetoothDevice().getAddress(),
                    UUIDUtils.to32BitsString(service),
                    UUIDUtils.to32BitsString(character),
                    ByteUtils.byteToString(value)));
        }

        BluetoothGattCharacteristic gattCharacter = getCharacter(service, character);

        if (gattCharacter == null) {
            if(requestOptions.isLoggable()){
                BluetoothLog.e(String.format(Locale.US, "characteristic not exist!"));
            }
            onError(3200, "characteristic not exist!");
            return;
        } else if (!BluetoothUtils.isCharacteristicWritable(gattCharacter) &&
                !BluetoothUtils.isCharacteristicNoRspWritable(gattCharacter)) {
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

        // On the first call offset is still 0, so the first piece goes out here and the callbacks
        // send the rest.
        doWriteValue(bluetoothGatt, gattCharacter, valueArray.get(offset));
    }

    public interface CharacterWriteListener extends RequestCallback {
        void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data);
    }
}
