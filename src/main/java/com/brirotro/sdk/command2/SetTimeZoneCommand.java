/*
 * Writes a time-zone value to the device. isParameterOK requires an Integer under TIME_ZONE_KEY
 * within -43200..50400, and doWriteCharacter refuses old-ack, unsupported or pre-3.0.0.0017
 * firmware. getRequestData encodes the value in a nine-slot frame from 3.0.0.0021 on, else in a
 * six-slot frame with a single value slot. onResponse completes on a seven-byte ack whose fourth
 * byte echoes command 100.
 */
package com.brirotro.sdk.command2;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.vv330.FirmwareChecker;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

import java.util.TimeZone;
import java.util.UUID;

public class SetTimeZoneCommand extends RealCommand {

    /**
     * Params key read by both isParameterOK and getRequestData; it is a non-final static, so
     * reassigning it changes the key for every instance.
     */
    public static String TIME_ZONE_KEY = "timeZone";

    public SetTimeZoneCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback complete) {
        super(device, request, complete);
    }

    @Override
    public void doWriteCharacter(UUID service, UUID characteristic) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        if (ReadHelper.isOldAck(device)
                || !FirmwareChecker.isFirmwareSupported(DeviceInfoUtils.getFwVersion(device), device.getModel())
                || VersionUtils.compareVersion(fwVersion, "3.0.0.0017") < 0) {
            onError(4024, "unsupported command for firmware version < 3.0.0.0021, current version is " + fwVersion);
            return;
        }
        super.doWriteCharacter(service, characteristic);
    }

    @Override
    public byte[] getRequestData() {

        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // Casting an Object to int unboxes it: a missing value throws NullPointerException and a
        // non-Integer throws ClassCastException here.
        int timeZone = (int) params.get(TIME_ZONE_KEY);
        int[] input;
        if (VersionUtils.compareVersion(fwVersion, "3.0.0.0021") >= 0) {
            input = new int[9];
            input[0] = 255;
            input[1] = 254;
            input[2] = 100;
            byte[] timeZoneBytes = ByteUtils.intToFourByte(timeZone);
            for (int i = 0; i < timeZoneBytes.length; i++) {
                // The four bytes from intToFourByte fill slots 3..6; each signed byte widens to an
                // int, so 0x80 lands as -128.
                input[3 + i] = timeZoneBytes[i];
            }
        } else {
            input = new int[6];
            input[0] = 255;
            input[1] = 254;
            input[2] = 100;
            // The whole int goes into one slot; how it is narrowed to a byte is left to
            // intArray2ByteArray.
            input[3] = timeZone;
        }

        initCheckSum(input);

        return ByteUtils.intArray2ByteArray(input);
    }

    @Override
    public int getType() {
        return CommandAllType.writeTimeZone;
    }

    @Override
    public boolean isParameterOK() {
        // The type check runs first so the int cast below cannot fail.
        boolean result = isTypeParameterOK(Integer.class, params.get(TIME_ZONE_KEY), TIME_ZONE_KEY);
        if (!result) return false;

        int timeZoneInMS = (int) params.get(TIME_ZONE_KEY);
        TimeZone.getDefault().getRawOffset();
        // GMT-12 to GMT+14
        if (timeZoneInMS < -43200 || timeZoneInMS > 50400) {
            onError(5000, TIME_ZONE_KEY + " must be one of "
                    + "[" + "-12H, 14H" + "]"
                    + ", input time zone(in milliseconds) = " + timeZoneInMS);
            return false;
        }
        return true;
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null && data.length == 7
                && (data[0] & 255) == 255
                && (data[1] & 255) == 254
                && (data[2] & 255) == 10//10==ack_type
                && (data[3] & 255) == 100//100==set_time_zone
        ) {
            onComplete();
            return;
        }
        onDataParseError(data);
    }

}
