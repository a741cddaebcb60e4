/*
 * Reads the device-info, firmware-version and hardware-version characteristics over BLE and feeds
 * their text to a RealCommand as response bytes. Each read goes through BleDeviceManager with its
 * own listener. The firmware read chains into the hardware read, so one command gets a single
 * "fw;hw" response. Successful reads also store the strings as crash-handler extras. Static
 * helpers judge from the firmware version string whether isOldAck holds.
 */
package com.brirotro.sdk.base;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.exception.BrirotroCrashHandler;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.BleUuids;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.common.ble.BleDeviceManager;

import java.util.regex.Pattern;

public class ReadHelper {
    /**
     * Holds the last device-info text read from any device and is overwritten on each successful
     * read; through the singleton it is shared by all devices.
     */
    public String deviceInfo;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    public volatile static ReadHelper instance;

    public static ReadHelper getInstance() {
        if (instance == null) {
            synchronized (ReadHelper.class) {
                if (instance == null) {
                    instance = new ReadHelper();
                }
            }
        }
        return instance;
    }

    /**
     * A blank version counts as old, so a device with no stored firmware version takes the old
     * path; the blank check also keeps null away from isOldFirmware.
     */
    public static boolean isOldAck(Device device) {
        return StringUtils.isBlank(DeviceInfoUtils.getFwVersion(device)) || isOldFirmware(DeviceInfoUtils.getFwVersion(device));
    }

    /**
     * True for beta firmware up to v1.0.0_beta6 and for plain vX.Y.Z versions.
     */
    public static boolean isOldFirmware(String fwVersion) {
        // Beta form: "v", then digits and dots, one or more "_beta" parts, then optional digits
        // and dots, as in "v1.0.0_beta4" or "v1.0.0_beta4.2"; it is old when compareVersion ranks
        // it at or below v1.0.0_beta6.
        if (Pattern.compile("^[v]([\\d.]+)(_beta)+[\\d.]*").matcher(fwVersion).matches()) {
            return VersionUtils.compareVersion(fwVersion, "v1.0.0_beta6") <= 0;
        } else if (Pattern.compile("^[v][\\d].[\\d].[\\d]$").matcher(fwVersion).matches()) {
            return true;
        }
        // Any other form, such as "1.0.0" without the v prefix, counts as new; a null argument
        // throws from matcher.
        return false;
    }

    /**
     * command is dereferenced for its request before the read starts, so it must not be null even
     * though the callbacks check it.
     */
    public void readDeviceInfo(final Device device, final RealCommand command) {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] value) {
                // A null characteristic or value ends the read silently: neither parseResponse nor
                // onError runs, so the command gets no answer.
                if (characteristic != null && characteristic.getValue() != null) {
                    // The text comes from characteristic.getValue() rather than the value
                    // parameter and is decoded with the platform default charset.
                    deviceInfo = new String(characteristic.getValue());
                    if (command != null) {
                        byte[] rspData = deviceInfo.getBytes();
                        command.parseResponse(rspData);
                    }
                    BrirotroCrashHandler.getInstance().putExtra("deviceInfo", deviceInfo);
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.w("readDeviceInfo onError" + ": code = " + code + ", msg = " + msg);
                if (command != null) {
                    command.onError(code, msg);
                }
            }
        };

        boolean isLog = command.getRequest().isLoggable();
        BleDeviceManager.getInstance().readCharacter(device.getId(), BleUuids.SERVICE_UUID, BleUuids.DEVICE_INFO_UUID, listener, isLog);
    }

    public void readFWVersion(final Device device, final RealCommand command) {
        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] value) {
                if (characteristic != null && characteristic.getValue() != null) {
                    String fwVersion = new String(characteristic.getValue());
                    // The firmware text is not sent to the command yet; it is carried into the
                    // hardware read so both arrive in one response.
                    readHwVersion(device, command, fwVersion);
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.w("readFWVersion onError" + ": code = " + code + ", msg = " + msg);
                if (command != null) {
                    command.onError(code, msg);
                }
            }
        };
        boolean isLog = command.getRequest().isLoggable();
        BleDeviceManager.getInstance().readCharacter(device.getId(), BleUuids.SERVICE_UUID, BleUuids.FW_VERSION_UUID, listener, isLog);
    }

    /**
     * An error in this second read also reaches the command's onError, so a failed hardware read
     * fails the whole version request.
     */
    public final void readHwVersion(final Device device, final RealCommand command, final String fwVersion) {

        CharacterRead.CharacterReadListener listener = new CharacterRead.CharacterReadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] value) {
                if (characteristic != null && characteristic.getValue() != null) {
                    String hwVersion = new String(characteristic.getValue());
                    if (command != null) {
                        // For example, firmware "v1.0.0" and hardware "A1" give the response bytes
                        // of "v1.0.0;A1".
                        byte[] rspData = (fwVersion + ";" + hwVersion).getBytes();
                        command.parseResponse(rspData);
                    }
                    BrirotroCrashHandler.getInstance().putExtra("fwVersion", fwVersion);
                    BrirotroCrashHandler.getInstance().putExtra("hwVersion", hwVersion);
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.w("readHWVersion onError" + ": code = " + code + ", msg = " + msg);
                if (command != null) {
                    command.onError(code, msg);
                }
            }

        };
        boolean isLog = command.getRequest().isLoggable();
        BleDeviceManager.getInstance().readCharacter(device.getId(), BleUuids.SERVICE_UUID, BleUuids.HW_VERSION_UUID, listener, isLog);
    }

    /**
     * Prints isOldFirmware for four samples: a plain version, two betas and a beta with a dotted
     * suffix.
     */
    public static void main(String[] args) {
        System.out.println(isOldFirmware("v1.0.0"));
        System.out.println(isOldFirmware("v1.0.0_beta4"));
        System.out.println(isOldFirmware("v1.0.0_beta6"));
        System.out.println(isOldFirmware("v1.0.0_beta4.2"));
    }
}
