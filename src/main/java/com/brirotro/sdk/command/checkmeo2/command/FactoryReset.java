package com.brirotro.sdk.command.checkmeo2.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.model.Device;

/**
 * Resets the device to its factory settings.
 * Its request frame has no payload (BaseCommand.getEmptyRequest); the answer carries no data.
 */
public class FactoryReset extends BaseCommand {

    public FactoryReset(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return BaseCommand.getEmptyRequest(24);
    }

    @Override
    public int getType() {
        return CommandType.factoryReset;
    }

    @Override
    public String getTypeName() {
        return "factoryReset";
    }
}
