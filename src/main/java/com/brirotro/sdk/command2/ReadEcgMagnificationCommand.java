package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.commandbase.ValueReadBaseCommand;
import com.brirotro.sdk.model.Device;

/**
 * Reads the patch's ECG magnification (readEcgMagnification). Request code 0x55, result "magnification" (this SDK's own command bytes, see AbstractCommand).
 */
public class ReadEcgMagnificationCommand extends ValueReadBaseCommand {

    public static final String KEY = "magnification";

    public ReadEcgMagnificationCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getRequestCode() {
        return 0x55;
    }

    @Override
    public String getResultKey() {
        return KEY;
    }

    @Override
    public int getType() {
        return CommandAllType.readEcgMagnification;
    }
}
