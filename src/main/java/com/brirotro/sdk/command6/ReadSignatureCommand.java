/*
 * Sends the flash-data request with parameter 1 and completes without a result map only on a
 * 7-byte reply with 0x0A at index 2, 0x11 at index 3 and zero at index 4. Every other reply goes
 * to onDataParseError.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

public class ReadSignatureCommand extends com.brirotro.sdk.commandbase.FlashDataBaseCommand {

    public static int commandParam = 1;

    public ReadSignatureCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(commandParam);
    }

    @Override
    public int getType() {
        return 1002;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }
        // The bytes are compared signed, without masking, which works because 0x0A, 0x11 and 0 are
        // all below 0x80.
        byte sof = ((byte) result[2]);
        byte type = ((byte) result[3]);
        byte status = result[4];
        // The literal 00 is octal zero, the same as 0. A nonzero status byte fails even when
        // indices 2 and 3 match.
        if (sof == 0x0A && type == 0x11 && status == 00) {
            onComplete();
        } else {
            onDataParseError(result);
        }

    }

}
