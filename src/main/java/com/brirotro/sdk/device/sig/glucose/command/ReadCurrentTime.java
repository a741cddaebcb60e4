/*
 * Reads the Current Time characteristic of one device and reports it to a single callback as
 * milliseconds since the epoch. The constructor wraps the callback in a CallbackPoster. execute
 * resets the result map and starts one read through BleDeviceManager. The listener parses the
 * returned bytes from offset 0 with the Nordic DateTimeDataCallback.readDateTime helper. It then
 * posts either a map with one currentTime entry or an error.
 */
package com.brirotro.sdk.device.sig.glucose.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.device.sig.uuid.CurrentTimeService;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.common.ble.BleDeviceManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import no.nordicsemi.android.ble.common.callback.DateTimeDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * 读取当前时间
 * 成功返回 result
 *   currentTime : 时间 毫秒
 */
public class ReadCurrentTime {

    public Device device;

    public RealCommand.CallbackPoster poster;

    /**
     * Replaced in execute, so each run starts from an empty map; it is filled only after a
     * successful parse.
     */
    private Map<String, Object> result;

    public ReadCurrentTime(final Device device, final Callback callback) {
        Objects.requireNonNull(device);
        Objects.requireNonNull(callback);
        this.device = device;
        poster = new RealCommand.CallbackPoster();
        poster.registerCallback(callback);
    }


    private void readCharacteristic(CharacterRead.CharacterReadListener listener, UUID service, UUID characteristic) {
        BleDeviceManager.getInstance().readCharacter(device.getId(), service, characteristic, listener, true);
    }

    /**
     * 读取 currentTime
     */
    private void read_currentTime() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onStart() {
                poster.onStart();
            }

            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                // readDateTime yields null when the bytes cannot form a date-time. That case is
                // posted as error 4001 with the raw bytes, rendered by ByteUtils.byteToString, in
                // the message, and onComplete is not called.
                Calendar calendar = DateTimeDataCallback.readDateTime(new Data(data), 0);
                if (calendar == null) {
                    poster.onError(4001, "can not parser current time: " + ByteUtils.byteToString(data));
                } else {
                    // Stored as a long taken from the parsed Calendar, keyed by the
                    // characteristic's enum name currentTime.
                    result.put(CurrentTimeService.Characteristics.currentTime.name(), calendar.getTimeInMillis());
                    poster.onComplete(result);
                }
            }

            @Override
            public void onError(int error, String message) {
                // Failures from the BLE layer pass through unchanged with their own code and
                // message, so callers see either these or 4001 for a parse failure.
                poster.onError(error, message);
            }
        };
        readCharacteristic(listener, CurrentTimeService.uuid, CurrentTimeService.Characteristics.currentTime.getUUID());
    }

    public void execute() {
        result = new HashMap<>();
        read_currentTime();
    }
}
