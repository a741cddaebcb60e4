package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/** Sets the patch's mode: 0x08 and the mode; acked with 0x0A 0x09. */
public abstract class BaseModeCommand extends AbstractCommand {

    public BaseModeCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    public byte[] getModeRequestData(int mode) {
        return frame(0x08, mode);
    }
}
