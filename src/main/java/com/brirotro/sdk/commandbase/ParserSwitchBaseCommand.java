package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/** Switches the patch's parser: 0x34 0x03 and the parameter; acked with 0x0A 0x35. */
public abstract class ParserSwitchBaseCommand extends AbstractCommand {

    public ParserSwitchBaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    public byte[] createRequestData(int param) {
        return frame(0x34, 0x03, param);
    }
}
