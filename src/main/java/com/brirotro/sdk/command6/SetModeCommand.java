/*
 * Sends the value in the static mode field through BaseModeCommand's frame builder. It completes
 * on a seven-byte acknowledgement with 10 and 9 at indices 2 and 3.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.BaseModeCommand;
import com.brirotro.sdk.model.Device;

public class SetModeCommand extends BaseModeCommand {


    /**
     * Static, so every instance shares one value. It must be assigned before getRequestData runs,
     * and it starts at 0.
     */
    public static int mode;

    public SetModeCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return getModeRequestData(mode);
    }

    @Override
    public int getType() {
        return 1011;
    }

    @Override
    public void onResponse(byte[] response) {
        if (response != null && response.length == 7 &&
                (response[2] & 0xFF) == 10 && (response[3] & 0xFF) == 9) {
            onComplete();
        } else {
            onDataParseError(response);
        }
    }

}
