/*
 * Reads the Device Time characteristic of one device and reports it to a single callback as
 * milliseconds since the epoch. The constructor wraps the callback in a CallbackPoster. execute
 * resets the result map and starts one read through BleDeviceManager. The listener decodes the
 * bytes from offset 0 with the Nordic DateTimeDataCallback.readDateTime helper. It then posts
 * either a map with one deviceTime entry or an error.
 */
package com.brirotro.sdk.device.sig.glucose.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.device.sig.uuid.DeviceTimeService;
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
 * 读取设备时间
 * 成功返回 result
 *   deviceTime : 时间 毫秒
 */
public class ReadDeviceTime {

    public Device device;

    public RealCommand.CallbackPoster poster;

    /**
     * Re-created by each execute call; it is written only once the returned bytes parse into a
     * date-time.
     */
    private Map<String, Object> result;

    public ReadDeviceTime(final Device device, final Callback callback) {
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
     * 读取 deviceTime
     */
    private void read_deviceTime() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onStart() {
                poster.onStart();
            }

            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                // The same decoding as for the current time is applied to this characteristic,
                // starting at the first byte.
                Calendar calendar = DateTimeDataCallback.readDateTime(new Data(data), 0);
                if (calendar == null) {
                    // A null Calendar means the bytes could not be decoded. This is posted as
                    // error 4001 with the raw bytes in the message, and no result is posted.
                    poster.onError(4001, "can not parser device time: " + ByteUtils.byteToString(data));
                } else {
                    // Stored as a long from the parsed Calendar under the enum name deviceTime,
                    // then the single-entry map is posted.
                    result.put(DeviceTimeService.Characteristics.deviceTime.name(), calendar.getTimeInMillis());
                    poster.onComplete(result);
                }
            }

            @Override
            public void onError(int error, String message) {
                // Read failures reported by the BLE layer are forwarded with their original code
                // and message.
                poster.onError(error, message);
            }
        };
        readCharacteristic(listener, DeviceTimeService.uuid, DeviceTimeService.Characteristics.deviceTime.getUUID());
    }

    public void execute() {
        result = new HashMap<>();
        read_deviceTime();
    }
}
