package com.brirotro.sdk.command.checkmeo2.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.model.Device;

/**
 * Ends the file read that GetFileStart began.
 * Its request frame has no payload (BaseCommand.getEmptyRequest); the answer carries no data.
 */
public class GetFileEnd extends BaseCommand {

    public GetFileEnd(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return BaseCommand.getEmptyRequest(5);
    }

    @Override
    public int getType() {
        return CommandType.getFileEnd;
    }

    @Override
    public String getTypeName() {
        return "getFileEnd";
    }
}
