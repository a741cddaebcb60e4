/*
 * Sends the sampling-flag request with parameter 1. On a 7-byte reply with 0x0A at index 2 and
 * 0x35 at index 3, it stores a false sampling flag and completes. Any other reply goes to
 * onDataParseError and leaves the flag unchanged.
 */
package com.brirotro.sdk.command6;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.model.Device;

/**
 * 清除采样状态标记
 */
public class ClearSamplingFlagCommand extends com.brirotro.sdk.commandbase.SamplingFlagBaseCommand {


    /**
     * Public and non-final, so assigning it changes the request built by every later instance.
     */
    public static int commandParam = 1;

    public ClearSamplingFlagCommand(Device device, CommandRequest commandRequest, Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(commandParam);
    }

    @Override
    public int getType() {
        return CommandAllType.closeRTSSend;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }
        int sof = result[2] & 0xFF;
        int type = result[3] & 0xFF;
        if (sof == 0x0A && type == 0x35) {
            // The flag is saved before onComplete, so the stored value is already cleared when the
            // callback runs.
            saveSamplingFlag(false);
            onComplete();
        } else {
            onDataParseError(result);
        }
    }
}
