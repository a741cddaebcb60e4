/*
 * Reads one GATT characteristic as a queued request. process looks up the characteristic, checks
 * that it is readable and that a gatt exists, starts timing and issues the read. Any setup failure
 * goes to onError with 3200. The platform's onCharacteristicRead callback then stops timing. On
 * success it finishes the request and passes the value to the CharacterReadListener; on a failed
 * status it reports 3208.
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

import java.util.Locale;
import java.util.UUID;

public class CharacterRead extends BaseIORequest {

    private final UUID service;
    private final UUID character;

    public CharacterRead(String mac, IORequestOptions requestOptions,
                         CharacterReadListener callback,
                         UUID service, UUID character) {
        super(mac, callback, requestOptions);
        this.service = service;
        this.character = character;
    }

    @Override
    public String getRequestName() {
        return CharacterRead.class.getSimpleName();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Timing stops as soon as the stack answers, whatever the status, so the reply is not also
        // reported as a timeout.
        stopRequestTiming();

        if (requestOptions.isLoggable()) {
            BluetoothLog.v(String.format(Locale.US,
                    "onCharacteristicRead for %s: status = %d, service = 0x%s, character = 0x%s, value = %s",
                    getBluetoothDevice().getAddress(),
                    status,
                    UUIDUtils.to32BitsString(characteristic.getService().getUuid()),
                    UUIDUtils.to32BitsString(characteristic.getUuid()),
                    ByteUtils.byteToString(characteristic.getValue())));
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The request is finished before the listener runs, and the listener receives the
            // value the stack returned.
            finishRequest();
            ((CharacterReadListener) callback).onComplete(characteristic, status, characteristic.getValue());
        } else {
            // Code 3208 marks a failure reported by the device callback, separate from the 3200
            // setup failures in process.
            onError(3208, "onCharacteristicRead exception, status = " + status);
        }
    }

    @Override
    public void process() {
        startRequestTiming();

        if (requestOptions.isLoggable()) {
            BluetoothLog.v(String.format(Locale.US,
                    "readCharacteristic for %s: service = 0x%s, character = 0x%s",
                    getBluetoothDevice().getAddress(),
                    UUIDUtils.to32BitsString(service),
                    UUIDUtils.to32BitsString(character)));
        }

        // A null result means the connected device offers no such service and characteristic pair.
        BluetoothGattCharacteristic gattCharacter = getCharacter(service, character);

        if (gattCharacter == null) {
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "characteristic not exist!"));
            }
            onError(3200, "characteristic not exist!");
            return;
        } else if (!BluetoothUtils.isCharacteristicReadable(gattCharacter)) {
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "characteristic not readable!"));
            }
            onError(3200, "characteristic not readable!");
            return;
        }

        BluetoothGatt gatt = getBluetoothGatt();

        if (gatt == null) {
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "ble gatt null"));
            }
            onError(3200, "ble gatt null");
            return;
        }

        // A false return means the stack did not accept the read, so no callback will come. The
        // error must be raised here.
        boolean readResult = gatt.readCharacteristic(gattCharacter);

        if (!readResult) {
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "readCharacteristic failed"));
            }
            onError(3200, "readCharacteristic failed");
        }
    }

    /**
     * onComplete is called only when the status is GATT_SUCCESS.
     */
    public interface CharacterReadListener extends RequestCallback {
        void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data);
    }
}
