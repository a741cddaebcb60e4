package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.ValueReadBaseCommand;
import com.brirotro.sdk.model.Device;

/**
 * Command 1020 of the command factories; no caller in this program says more of it. Reads one value. Request code 0x53, result "value" (this SDK's own command bytes, see AbstractCommand).
 */
public class Type1020Command extends ValueReadBaseCommand {

    public static final String KEY = "value";

    public Type1020Command(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getRequestCode() {
        return 0x53;
    }

    @Override
    public String getResultKey() {
        return KEY;
    }

    @Override
    public int getType() {
        return 1020;
    }
}
