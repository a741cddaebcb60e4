package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/**
 * Opens or closes one of the patch's channels, param "open" (Boolean): 0x34, the channel's
 * sub-command and open (1/0); acked with 0x0A 0x35.
 */
public abstract class ChannelSwitchBaseCommand extends AbstractCommand {

    public static final String KEY_OPEN = "open";

    public ChannelSwitchBaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    /** The channel's sub-command byte. */
    public abstract int getSubCommand();

    @Override
    public boolean isParameterOK() {
        return isTypeParameterOK(Boolean.class, params.get(KEY_OPEN), KEY_OPEN);
    }

    @Override
    public byte[] getRequestData() {
        return frame(0x34, getSubCommand(), Boolean.TRUE.equals(params.get(KEY_OPEN)) ? 1 : 0);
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
