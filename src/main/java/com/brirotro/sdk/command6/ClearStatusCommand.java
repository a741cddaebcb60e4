/*
 * Sends a device-control request built from the inherited clearStatusParam. A 7-byte reply with
 * 0x0A at index 2 and 0x40 at index 3 completes the command. Null, wrongly sized or other replies
 * go to onDataParseError.
 */
package com.brirotro.sdk.command6;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.model.Device;

/**
 * 清除状态
 */
public class ClearStatusCommand extends com.brirotro.sdk.commandbase.DeviceControlBaseCommand {

    public ClearStatusCommand(Device device, CommandRequest commandRequest, Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(clearStatusParam);
    }

    @Override
    public int getType() {
        return CommandAllType.eraseOverFlash;
    }

    @Override
    public void onResponse(byte[] result) {
        // The length check comes before any indexing, so the reads of indices 2 and 3 cannot go
        // out of bounds.
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }
        int sof = result[2] & 0xFF;
        int type = result[3] & 0xFF;
        if (sof == 0x0A && type == 0x40) {
            onComplete();
        } else {
            onDataParseError(result);
        }
    }
}
