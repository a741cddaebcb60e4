/*
 * Reads the battery level characteristic of one device once and reports it to a single callback.
 * The constructor wraps the callback in a CallbackPoster. execute then creates a fresh result map
 * and issues one characteristic read through BleDeviceManager. The read's listener forwards start,
 * success and error to the poster, and on success the map holds a single entry keyed by the
 * characteristic's enum name.
 */
package com.brirotro.sdk.device.sig.glucose.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.device.sig.uuid.BatteryService;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.common.ble.BleDeviceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * 读取电池信息
 * 成功返回 result
 *   batteryLevel : byte 读取结果转成 unsigned int
 */
public class ReadBatteryInfo {

    public Device device;

    public RealCommand.CallbackPoster poster;

    /**
     * Created in execute, so it is null until execute runs; only the listener's onComplete writes
     * to it.
     */
    private Map<String, Object> result;

    public ReadBatteryInfo(final Device device, final Callback callback) {
        Objects.requireNonNull(device);
        Objects.requireNonNull(callback);
        this.device = device;
        poster = new RealCommand.CallbackPoster();
        poster.registerCallback(callback);
    }


    /**
     * Each read is addressed by the device id plus the service and characteristic UUIDs, and its
     * outcome arrives through the listener.
     */
    private void readCharacteristic(CharacterRead.CharacterReadListener listener, UUID service, UUID characteristic) {
        BleDeviceManager.getInstance().readCharacter(device.getId(), service, characteristic, listener, true);
    }

    /**
     * 读取 batteryLevel
     */
    private void read_batteryLevel() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onStart() {
                poster.onStart();
            }

            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                // The raw bytes are converted with ByteUtils.byte2UnsignedInt and stored under the
                // key batteryLevel, then the whole map is posted as the result.
                result.put(BatteryService.Characteristics.batteryLevel.name(), ByteUtils.byte2UnsignedInt(data));
                poster.onComplete(result);
            }

            @Override
            public void onError(int error, String message) {
                poster.onError(error, message);
            }
        };
        readCharacteristic(listener, BatteryService.uuid, BatteryService.Characteristics.batteryLevel.getUUID());
    }

    public void execute() {
        result = new HashMap<>();
        read_batteryLevel();
    }
}
