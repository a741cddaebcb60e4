/*
 * Reads one unsigned byte value from the device and returns it under "multiple". doWriteCharacter
 * checks ack style, firmware support and a version strictly above 2.2.2 before the base class
 * writes the five-slot frame from getRequestData. onResponse accepts only a six-byte reply echoing
 * header 255, 254 and command 82.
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

public class GetMultipleCommand extends RealCommand {

    public GetMultipleCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback complete) {
        super(device, request, complete);
    }

    @Override
    public void doWriteCharacter(UUID service, UUID characteristic) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        if (ReadHelper.isOldAck(device)
                || !FirmwareChecker.isFirmwareSupported(DeviceInfoUtils.getFwVersion(device), device.getModel())
                || VersionUtils.compareVersion(fwVersion, "2.2.2") <= 0) {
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
        input[2] = 82;

        initCheckSum(input);

        return ByteUtils.intArray2ByteArray(input);
    }

    @Override
    public int getType() {
        return CommandAllType.readSamplingFrequencyMultiple;
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null && data.length == 6
                && (data[0] & 255) == 255
                && (data[1] & 255) == 254
                && (data[2] & 255) == 82//82==getmultiple
        ) {
            Map<String, Object> result = new HashMap<>();
            // Masked and boxed as an Integer, so a reply byte of 0xC8 yields 200, never a negative
            // value.
            result.put("multiple", (int) (data[3] & 255));
            onComplete(result);
            return;
        }
        // Covers null, wrong length and header or command mismatch alike.
        onDataParseError(data);
    }

}
