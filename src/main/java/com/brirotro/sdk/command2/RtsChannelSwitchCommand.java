package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.ChannelSwitchBaseCommand;
import com.brirotro.sdk.model.Device;

/**
 * Opens or closes the patch's real-time (RTS) channel. Sub-command 0x06 (this SDK's own command bytes, see AbstractCommand).
 */
public class RtsChannelSwitchCommand extends ChannelSwitchBaseCommand {

    public RtsChannelSwitchCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getSubCommand() {
        return 0x06;
    }

    @Override
    public int getType() {
        return 1025;
    }
}
