package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/** Device control: 0x37 and the parameter (1 reads the clock, answered with 0x38; 2 clears the status). */
public abstract class DeviceControlBaseCommand extends AbstractCommand {

    public static int readTimeParam = 1;
    public static int clearStatusParam = 2;

    public DeviceControlBaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    public byte[] createRequestData(int param) {
        return frame(0x37, param);
    }
}
