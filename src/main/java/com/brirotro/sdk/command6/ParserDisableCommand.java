/*
 * Sends the parser-switch request with parameter 1. On a 7-byte reply with 0x0A at index 2 and
 * 0x35 at index 3, it disables ReceiveDataParser_VV330 for this device and then completes. Other
 * replies go to onDataParseError and leave the parser setting unchanged.
 */
package com.brirotro.sdk.command6;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.dataparser.vv330.ReceiveDataParser_VV330;
import com.brirotro.sdk.model.Device;

public class ParserDisableCommand extends com.brirotro.sdk.commandbase.ParserSwitchBaseCommand {

    /**
     * 1 disables the parser, and ParserEnableCommand sends 0 through the same base class.
     */
    public static int commandParam = 1;

    public ParserDisableCommand(Device device, CommandRequest commandRequest, Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(commandParam);
    }

    @Override
    public int getType() {
        return CommandAllType.closeBaselineAlgorithm;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }
        int sof = result[2] & 0xFF;
        int type = result[3] & 0xFF;
        if (sof == 0x0A && type == 0x35) {
            // The parser is switched only after the device acknowledges, so a rejected or
            // malformed reply does not change it.
            ReceiveDataParser_VV330.setParserEnabled(device, false);
            onComplete();
        } else {
            onDataParseError(result);
        }
    }
}
