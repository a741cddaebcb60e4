/*
 * Sends the flash-data request with parameter 2 and completes without a result map when the 7-byte
 * reply has 0x0A at index 2 and 0x12 at index 3. Any other reply, including null or a different
 * length, goes to onDataParseError.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/**
 * 查询状态
 */
public class QueryStatusCommand extends com.brirotro.sdk.commandbase.FlashDataBaseCommand {

    /**
     * Public and non-final, so assigning it changes the request of every later instance.
     */
    public static int commandParam = 2;

    public QueryStatusCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(commandParam);
    }

    @Override
    public int getType() {
        return 1003;
    }

    @Override
    public void onResponse(byte[] result) {
        // Only the acknowledgement bytes are checked; nothing else in the reply is passed to the
        // callback.
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }
        int sof = result[2] & 0xFF;
        int type = result[3] & 0xFF;
        if (sof == 0x0A && type == 0x12) {
            //成功
            onComplete();
        } else {
            onDataParseError(result);
        }
    }


}
