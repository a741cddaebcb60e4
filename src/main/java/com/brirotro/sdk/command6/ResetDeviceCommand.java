/*
 * Builds a five-slot reset request starting 0xFF, 0xFE, 0x09, runs initCheckSum on it and converts
 * it to bytes. A 7-byte reply with 0x0A at index 2 and 0x0C at index 3 completes the command;
 * anything else goes to onDataParseError.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

public class ResetDeviceCommand extends RealCommand {


    public ResetDeviceCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        // This frame has the same shape as the flash status request and differs only in the
        // command byte at index 2 (0x09 here, 0x0D there). Slots 3 and 4 start at zero, as Java
        // int arrays do, before initCheckSum runs.
        int[] sendData = new int[5];
        sendData[0] = 0xFF;
        sendData[1] = 0xFE;
        sendData[2] = 0x09;
        initCheckSum(sendData);
        return ByteUtils.intArray2ByteArray(sendData);
    }

    @Override
    public int getType() {
        return 1013;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }
        int sof = result[2] & 0xFF;
        int type = result[3] & 0xFF;
        if (sof == 0x0A && type == 0x0C) {
            onComplete();
        } else {
            onDataParseError(result);
        }
    }


}
