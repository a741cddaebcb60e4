/*
 * Sends a device-control request built from the inherited readTimeParam and expects a 20-byte
 * reply. When index 2 is 0x38, bytes 3 to 6 are converted by TimeUtils.bytes2Time and returned
 * under the key "number".
 */
package com.brirotro.sdk.command6;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class ReadTimeCommand extends com.brirotro.sdk.commandbase.DeviceControlBaseCommand {

    public ReadTimeCommand(Device device, CommandRequest commandRequest, Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(readTimeParam);
    }

    @Override
    public int getType() {
        return CommandAllType.readOverFlash;
    }

    @Override
    public void onResponse(byte[] result) {
        // This reply is a 20-byte frame, unlike the 7-byte acknowledgements of the other control
        // commands. Any other length is rejected before an index is read.
        if (result == null || result.length != 20) {
            onDataParseError(result);
            return;
        }
        int sof = result[2] & 0xFF;
        // Only the marker at index 2 is checked; bytes 7 to 19 are not read.
        if (sof == 0x38) {
            Map<String, Object> map = new HashMap<>();
            long number = TimeUtils.bytes2Time(result[3], result[4], result[5], result[6]);
            map.put("number", number);
            onComplete(map);
        } else {
            onDataParseError(result);
        }
    }
}
