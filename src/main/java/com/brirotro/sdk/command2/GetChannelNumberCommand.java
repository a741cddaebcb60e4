/*
 * Reads a channel-number string from the device. doWriteCharacter refuses the write on old-ack
 * devices, unsupported firmware or versions below 3.0.0; otherwise the base class sends the
 * five-slot frame from getRequestData. onResponse turns the 20-byte reply into a map holding the
 * trimmed text under "channelNumber".
 */
package com.brirotro.sdk.command2;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.vv330.FirmwareChecker;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GetChannelNumberCommand extends RealCommand {

    public GetChannelNumberCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback complete) {
        super(device, request, complete);
    }

    @Override
    public void doWriteCharacter(UUID service, UUID characteristic) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // The version comparison is strict, so firmware exactly at 3.0.0 passes and 2.9.9 is
        // refused with error 4024 without writing anything.
        if (ReadHelper.isOldAck(device)
                || !FirmwareChecker.isFirmwareSupported(DeviceInfoUtils.getFwVersion(device), device.getModel())
                || VersionUtils.compareVersion(fwVersion, "3.0.0") < 0) {
            onError(4024, "unsupported command readUserChannelNumber for firmware: " + fwVersion);
            return;
        }
        super.doWriteCharacter(service, characteristic);
    }

    @Override
    public byte[] getRequestData() {
        int[] input = new int[5];
        input[0] = 255;
        input[1] = 254;
        input[2] = 89;

        initCheckSum(input);

        return ByteUtils.intArray2ByteArray(input);
    }

    @Override
    public int getType() {
        return 1021;
    }

    @Override
    public void onResponse(byte[] data) {
        // Only the command byte is checked here, not the two leading header bytes; any other
        // length or command falls through to onDataParseError.
        if (data != null && data.length == 20
                && (data[2] & 0xFF) == 0x59
        ) {
            Map<String, Object> result = new HashMap<>();
            byte[] arr = new byte[15];
            // channel number data index - 3 ~ 17
            System.arraycopy(data, 3, arr, 0, 15);
            // Decoded with the platform default charset; trim drops leading and trailing
            // characters at or below a space, so zero padding after a short name is removed.
            String channelNumber = new String(arr).trim();
            result.put("channelNumber", channelNumber);
            onComplete(result);
            return;
        }
        onDataParseError(data);
    }

}
