/*
 * Extends the core mapping with three codes: 1002, 1003 and 2008. Every other code gets whatever
 * CoreCommandFactory.createCommand built.
 */
package com.brirotro.sdk.command.factory;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.commands.WorkModeCommand;
import com.brirotro.sdk.command6.QueryStatusCommand;
import com.brirotro.sdk.command6.ReadSignatureCommand;
import com.brirotro.sdk.model.Device;

public class ExtendedCommandFactory extends CoreCommandFactory {
    @Override
    public RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        // The core factory runs first for every request. None of the three codes below has a core
        // case, so for them this result is null and is discarded.
        RealCommand commandInstance = super.createCommand(device, request, callback);
        int cmdType = request.getType();
        switch (cmdType) {
            case 1002: {
                return new ReadSignatureCommand(device, request, callback);
            }
            case 1003: {
                return new QueryStatusCommand(device, request, callback);
            }
            case 2008: {
                return new WorkModeCommand(device, request, callback);
            }
        }
        // Reached for core codes such as 1001, and null for codes that neither switch lists.
        return commandInstance;
    }
}
