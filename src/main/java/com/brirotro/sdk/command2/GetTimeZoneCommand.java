/*
 * Reads the device's time zone in one of two wire formats, chosen by firmware version.
 * doWriteCharacter refuses devices with old acks, unsupported firmware or versions below
 * 3.0.0.0017; otherwise the base class writes the five-slot frame. From 3.0.0.0021 on, the reply
 * is nine bytes with a four-byte big-endian value stored as "timeZoneOffset"; before that it is
 * six bytes with a one-byte value stored as "timeZone". isResponseLengthValid and onResponse each
 * re-read the firmware version, so they agree only as long as it does not change mid-command.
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

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;

public class GetTimeZoneCommand extends RealCommand {

    public GetTimeZoneCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback complete) {
        super(device, request, complete);
    }

    @Override
    public void doWriteCharacter(UUID service, UUID characteristic) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        if (ReadHelper.isOldAck(device)
                || !FirmwareChecker.isFirmwareSupported(DeviceInfoUtils.getFwVersion(device), device.getModel())
                || VersionUtils.compareVersion(fwVersion, "3.0.0.0017") < 0) {
            onError(4024, "unsupported command for firmware version < 3.0.0.0017, current version is " + fwVersion);
            return;
        }
        super.doWriteCharacter(service, characteristic);
    }

    @Override
    public byte[] getRequestData() {
        int[] input = new int[5];
        input[0] = 255;
        input[1] = 254;
        input[2] = 101;

        initCheckSum(input);

        return ByteUtils.intArray2ByteArray(input);
    }

    @Override
    public int getType() {
        return CommandAllType.readTimeZone;
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null && isResponseLengthValid(data)
                && (data[0] & 0xFF) == 0xFF
                && (data[1] & 0xFF) == 0xFE
                && (data[2] & 0xFF) == 101//101==get timezone
        ) {
            String fwVersion = DeviceInfoUtils.getFwVersion(device);
            // Java sign-extends the byte, so 0xF8 becomes -8; on newer firmware this starting
            // value is replaced.
            int timeZone = data[3];
            if (VersionUtils.compareVersion(fwVersion, "3.0.0.0021") >= 0) {// 4-byte value from 3.0.0.0021 on
                byte[] timeZoneBytes = {data[3], data[4], data[5], data[6]};
                // Signed 32-bit big-endian over bytes 3..6; for example 00 00 70 80 gives 28800
                // and FF FF 8F 80 gives -28800.
                timeZone = new Data(timeZoneBytes).getIntValue(Data.FORMAT_SINT32_BE, 0);
            }
            Map<String, Object> result = new HashMap<>();
            // Callers must read a different key depending on firmware; only one of the two keys is
            // present in any result.
            if (VersionUtils.compareVersion(fwVersion, "3.0.0.0021") >= 0) {
                result.put("timeZoneOffset", timeZone);
            } else {
                result.put("timeZone", timeZone);
            }
            onComplete(result);
            return;
        }
        onDataParseError(data);
    }

    public final boolean isResponseLengthValid(byte[] data) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        if (VersionUtils.compareVersion(fwVersion, "3.0.0.0021") >= 0) {
            // Either way the frame keeps the same three header bytes checked in onResponse; the
            // newer format adds bytes to carry the wider value.
            return data.length == 9;
        } else {
            return data.length == 6;
        }
    }

}
