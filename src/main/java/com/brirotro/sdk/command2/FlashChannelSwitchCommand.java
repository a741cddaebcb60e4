package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.ChannelSwitchBaseCommand;
import com.brirotro.sdk.model.Device;

/**
 * Opens or closes the patch's flash channel (sent with 1025 by DataStreamConfig_v2_2_0). Sub-command 0x05 (this SDK's own command bytes, see AbstractCommand).
 */
public class FlashChannelSwitchCommand extends ChannelSwitchBaseCommand {

    public FlashChannelSwitchCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getSubCommand() {
        return 0x05;
    }

    @Override
    public int getType() {
        return 1024;
    }
}
