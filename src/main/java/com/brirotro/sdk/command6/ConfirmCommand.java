/*
 * Sends the flash-data request with parameter 3 and completes without a result map on either of
 * two reply forms. The first is 0x0A at index 2 with 0x01 at index 3; the second is 0x08 at index
 * 2 with any value at index 3.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

public class ConfirmCommand extends com.brirotro.sdk.commandbase.FlashDataBaseCommand {

    /**
     * Parameter 3 sets this apart from the other flash-data commands here, which use 1
     * (ReadSignatureCommand) and 2 (QueryStatusCommand).
     */
    public static int commandParam = 3;

    public ConfirmCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(commandParam);
    }

    @Override
    public int getType() {
        return 1004;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }

        int sof = result[2] & 0xFF;
        int type = result[3] & 0xFF;

        if (sof == 0x0A && type == 0x01) {
            onComplete();
        } else if (sof == 0x08) {
            onComplete();
        } else {
            onDataParseError(result);
        }

    }

}
