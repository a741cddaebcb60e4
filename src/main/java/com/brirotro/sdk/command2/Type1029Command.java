package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.ChannelSwitchBaseCommand;
import com.brirotro.sdk.model.Device;

/**
 * Command 1029 of the command factories, a channel switch like 1024 and 1025. Sub-command 0x07 (this SDK's own command bytes, see AbstractCommand).
 */
public class Type1029Command extends ChannelSwitchBaseCommand {

    public Type1029Command(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getSubCommand() {
        return 0x07;
    }

    @Override
    public int getType() {
        return 1029;
    }
}
