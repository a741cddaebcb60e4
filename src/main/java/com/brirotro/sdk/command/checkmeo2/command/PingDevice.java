package com.brirotro.sdk.command.checkmeo2.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.model.Device;

/**
 * Checks that the device answers.
 * Its request frame has no payload (BaseCommand.getEmptyRequest); the answer carries no data.
 */
public class PingDevice extends BaseCommand {

    public PingDevice(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return BaseCommand.getEmptyRequest(21);
    }

    @Override
    public int getType() {
        return CommandType.ping;
    }

    @Override
    public String getTypeName() {
        return "ping";
    }
}
