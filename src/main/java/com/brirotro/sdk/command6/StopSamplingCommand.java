/*
 * Sends the sampling-switch request with the inherited stopParam. A 7-byte reply with 0x0A at
 * index 2 and 0x35 at index 3 saves the sampling status as false and then completes. Any other
 * reply goes to onDataParseError and leaves the status unchanged.
 */
package com.brirotro.sdk.command6;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.model.Device;

public class StopSamplingCommand extends com.brirotro.sdk.commandbase.SamplingSwitchBaseCommand {


    public StopSamplingCommand(Device device, CommandRequest commandRequest, Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(stopParam);
    }

    @Override
    public int getType() {
        return CommandAllType.closeFlashSave;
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
            // The status is saved before onComplete, so the callback already sees sampling as off.
            saveSamplingStatus(false);
            onComplete();
        } else {
            onDataParseError(result);
        }
    }


}
