package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.commandbase.ValueReadBaseCommand;
import com.brirotro.sdk.model.Device;

/**
 * Reads the blood pressure sampling interval in minutes (readBPSamplingInterval). Request code 0x48, result "interval" (this SDK's own command bytes, see AbstractCommand).
 */
public class ReadBpSamplingIntervalCommand extends ValueReadBaseCommand {

    public static final String KEY = "interval";

    public ReadBpSamplingIntervalCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getRequestCode() {
        return 0x48;
    }

    @Override
    public String getResultKey() {
        return KEY;
    }

    @Override
    public int getType() {
        return CommandAllType.readBPSamplingInterval;
    }
}
