/*
 * Reads nine Device Information characteristics of one device in a fixed chain and reports
 * whatever succeeded to a single callback. execute resets the result map and starts the first
 * read. Each listener, on success or on failure, starts the next read, so only one read is
 * outstanding at a time. The order is systemId, modelNumber, serialNumber, firmwareVersion,
 * hardwareVersion, softwareVersion, manufacture, regulatoryCertificationDataList, PnPId. A failed
 * read simply leaves its key out of the map. The final read posts onComplete in both outcomes, so
 * the callback gets a possibly empty map and never an error from this class.
 */
package com.brirotro.sdk.device.sig.glucose.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.device.sig.uuid.DeviceInfoService;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.common.ble.BleDeviceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * 读取设备信息
 * 成功返回 result
 *   systemId
 *   modelNumber
 *   serialNumber
 *   firmwareVersion
 *   hardwareVersion
 *   softwareVersion
 *   manufacture
 *   regulatoryCertificationDataList
 *   PnPId
 * 某一项读取失败时跳过该项, 继续读取下一项
 */
public class ReadDeviceInfo {

    public Device device;

    public RealCommand.CallbackPoster poster;

    /**
     * Shared by every link of the chain and handed to the poster at the end. Keys are the
     * characteristic enum names, so a missing key means that read failed.
     */
    private Map<String, Object> result;

    public ReadDeviceInfo(final Device device, final Callback callback) {
        Objects.requireNonNull(device);
        Objects.requireNonNull(callback);
        this.device = device;
        poster = new RealCommand.CallbackPoster();
        poster.registerCallback(callback);
    }


    /**
     * All nine reads go through this helper with the same device id and DeviceInfoService UUID;
     * only the characteristic UUID differs.
     */
    private void readCharacteristic(CharacterRead.CharacterReadListener listener, UUID service, UUID characteristic) {
        BleDeviceManager.getInstance().readCharacter(device.getId(), service, characteristic, listener, true);
    }

    /**
     * 读取 systemId
     */
    private void read_systemId() {
        // Only this first listener overrides onStart, so the poster's start notification is tied
        // to the first read of the chain.
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onStart() {
                poster.onStart();
            }

            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                // systemId is stored as ByteUtils.byteToString output instead of being decoded as
                // text.
                result.put(DeviceInfoService.Characteristics.systemId.name(), ByteUtils.byteToString(data));
                read_modelNumber();
            }

            @Override
            public void onError(int error, String message) {
                // The error is dropped here and in every later step except the last; the chain
                // moves on to the next characteristic.
                read_modelNumber();
            }
        };
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.systemId.getUUID());
    }

    /**
     * 读取 modelNumber
     */
    private void read_modelNumber() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                // Text characteristics are decoded with new String(data), which uses the platform
                // default charset.
                result.put(DeviceInfoService.Characteristics.modelNumber.name(), new String(data));
                read_serialNumber();
            }

            @Override
            public void onError(int error, String message) {
                read_serialNumber();
            }
        };
        // This read is started only from inside the systemId listener, after that read has
        // finished either way.
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.modelNumber.getUUID());
    }


    /**
     * 读取 serialNumber
     */
    private void read_serialNumber() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                result.put(DeviceInfoService.Characteristics.serialNumber.name(), new String(data));
                read_firmwareVersion();
            }

            @Override
            public void onError(int error, String message) {
                read_firmwareVersion();
            }
        };
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.serialNumber.getUUID());
    }


    /**
     * 读取 firmwareVersion
     */
    private void read_firmwareVersion() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                result.put(DeviceInfoService.Characteristics.firmwareVersion.name(), new String(data));
                read_hardwareVersion();
            }

            @Override
            public void onError(int error, String message) {
                read_hardwareVersion();
            }
        };
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.firmwareVersion.getUUID());
    }

    /**
     * 读取 hardwareVersion
     */
    private void read_hardwareVersion() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                result.put(DeviceInfoService.Characteristics.hardwareVersion.name(), new String(data));
                read_softwareVersion();
            }

            @Override
            public void onError(int error, String message) {
                read_softwareVersion();
            }
        };
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.hardwareVersion.getUUID());
    }

    /**
     * 读取 softwareVersion
     */
    private void read_softwareVersion() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                result.put(DeviceInfoService.Characteristics.softwareVersion.name(), new String(data));
                // The chain order sets when each key is filled, not the map's iteration order,
                // since result is a HashMap.
                read_manufacture();
            }

            @Override
            public void onError(int error, String message) {
                read_manufacture();
            }
        };
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.softwareVersion.getUUID());
    }


    /**
     * 读取 manufacture
     */
    private void read_manufacture() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                result.put(DeviceInfoService.Characteristics.manufacture.name(), new String(data));
                read_regulatoryCertificationDataList();
            }

            @Override
            public void onError(int error, String message) {
                read_regulatoryCertificationDataList();
            }
        };
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.manufacture.getUUID());
    }

    /**
     * 读取 regulatoryCertificationDataList
     */
    private void read_regulatoryCertificationDataList() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                // Like systemId, this entry and PnPId are stored as ByteUtils.byteToString output
                // rather than as decoded text.
                result.put(DeviceInfoService.Characteristics.regulatoryCertificationDataList.name(), ByteUtils.byteToString(data));
                read_PnPId();
            }

            @Override
            public void onError(int error, String message) {
                read_PnPId();
            }
        };
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.regulatoryCertificationDataList.getUUID());
    }


    /**
     * 读取 PnPId, 之后返回结果
     */
    private void read_PnPId() {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
                result.put(DeviceInfoService.Characteristics.PnPId.name(), ByteUtils.byteToString(data));
                // End of the chain: the accumulated map, holding only the keys whose reads
                // succeeded, goes to the poster.
                poster.onComplete(result);
            }

            @Override
            public void onError(int error, String message) {
                // A failed PnPId read still completes the command with the entries gathered so
                // far. For example, if only modelNumber and serialNumber succeeded, the map has
                // exactly those two keys.
                poster.onComplete(result);
            }
        };
        readCharacteristic(listener, DeviceInfoService.uuid, DeviceInfoService.Characteristics.PnPId.getUUID());
    }

    /**
     * Resets the map and starts the chain at systemId; every later read is started from a listener
     * callback.
     */
    public void execute() {
        result = new HashMap<>();
        read_systemId();
    }
}
