package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.AbstractCommand;
import com.brirotro.sdk.model.Device;

/**
 * Command 1029 of the command factories, a switch like 1024 and 1025. Param "open" (Boolean). Request 0xFF 0xFE 0x34 0x07 open(1/0) and the sum, acked with
 * 0x0A 0x35 (this SDK's own command bytes, see AbstractCommand).
 */
public class Type1029Command extends AbstractCommand {

    public static final String KEY_OPEN = "open";

    public Type1029Command(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public boolean isParameterOK() {
        return isTypeParameterOK(Boolean.class, params.get(KEY_OPEN), KEY_OPEN);
    }

    @Override
    public byte[] getRequestData() {
        return frame(0x34, 0x07, Boolean.TRUE.equals(params.get(KEY_OPEN)) ? 1 : 0);
    }

    @Override
    public int getType() {
        return 1029;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result != null && result.length == 7 && (result[2] & 0xFF) == 0x0A && (result[3] & 0xFF) == 0x35) {
            onComplete();
        } else {
            onDataParseError(result);
        }
    }
}
