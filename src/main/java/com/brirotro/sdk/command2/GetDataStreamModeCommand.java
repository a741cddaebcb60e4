/*
 * Queries the device's data-stream mode. doWriteCharacter gates the request on ack style, firmware
 * support and version, then lets the base class send the five-slot frame from getRequestData.
 * onResponse checks the six-byte reply and maps its fourth byte through DataStreamMode.forNumber
 * into the result under "mode".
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
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.vv330.FirmwareChecker;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GetDataStreamModeCommand extends RealCommand {

    public GetDataStreamModeCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback complete) {
        super(device, request, complete);
    }

    @Override
    public void doWriteCharacter(UUID service, UUID characteristic) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // Unlike the channel-number read, this uses <= 0, so version 2.2.3 itself is rejected and
        // only newer firmware such as 2.2.4 gets through.
        if (ReadHelper.isOldAck(device)
                || !FirmwareChecker.isFirmwareSupported(DeviceInfoUtils.getFwVersion(device), device.getModel())
                || VersionUtils.compareVersion(fwVersion, "2.2.3") <= 0) {
            String message = "unsupported command, fwVersion = " + fwVersion;
            onError(4024, message);
            return;
        }

        super.doWriteCharacter(service, characteristic);
    }

    @Override
    public byte[] getRequestData() {
        int[] input = new int[5];
        input[0] = 255;
        input[1] = 254;
        input[2] = 73;

        // Slots 3 and 4 are still zero when initCheckSum is called.
        initCheckSum(input);

        return ByteUtils.intArray2ByteArray(input);
    }

    @Override
    public int getType() {
        return CommandAllType.readUploadDataMode;
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null && data.length == 6
                && (data[0] & 255) == 255
                && (data[1] & 255) == 254
                && (data[2] & 255) == 73//73==get_data_stream_mode
        ) {
            Map<String, Object> result = new HashMap<>();
            // The byte is masked to 0..255 before lookup, so 0x80 is passed as 128 rather than
            // -128.
            result.put("mode", DataStreamMode.forNumber((data[3] & 255)));
            onComplete(result);
            return;
        }
        onDataParseError(data);
    }

}
