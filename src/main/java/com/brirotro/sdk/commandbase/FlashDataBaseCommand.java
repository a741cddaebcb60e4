package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/** Flash data family (1 read signature, 2 query status, 3 confirm): 0x11 and the parameter. */
public abstract class FlashDataBaseCommand extends AbstractCommand {

    public FlashDataBaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    public byte[] createRequestData(int param) {
        return frame(0x11, param);
    }
}
