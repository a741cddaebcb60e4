package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.AbstractCommand;
import com.brirotro.sdk.model.Device;

/**
 * Opens or closes the patch's flash channel. Param "open" (Boolean). Request 0xFF 0xFE 0x34 0x05 open(1/0) and the sum, acked with
 * 0x0A 0x35 (this SDK's own command bytes, see AbstractCommand).
 */
public class Type1024Command extends AbstractCommand {

    public static final String KEY_OPEN = "open";

    public Type1024Command(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public boolean isParameterOK() {
        return isTypeParameterOK(Boolean.class, params.get(KEY_OPEN), KEY_OPEN);
    }

    @Override
    public byte[] getRequestData() {
        return frame(0x34, 0x05, Boolean.TRUE.equals(params.get(KEY_OPEN)) ? 1 : 0);
    }

    @Override
    public int getType() {
        return 1024;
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
