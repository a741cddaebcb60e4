package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/** Patch sampling on or off: 0x07 and the parameter; acked with 0x0A 0x07. */
public abstract class PatchSamplingBaseCommand extends AbstractCommand {

    public PatchSamplingBaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    public byte[] createRequestData(int param) {
        return frame(0x07, param);
    }
}
