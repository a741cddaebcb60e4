package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads one value of the patch: the request is the command byte alone; the 7-byte answer carries
 * the next byte, the value (two bytes, big-endian unsigned) and the sum, and completes under the
 * command's result key.
 */
public abstract class ValueReadBaseCommand extends AbstractCommand {

    public ValueReadBaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    public abstract int getRequestCode();

    public abstract String getResultKey();

    @Override
    public byte[] getRequestData() {
        return frame(getRequestCode());
    }

    @Override
    public void onResponse(byte[] result) {
        if (result != null && result.length == 7 && (result[2] & 0xFF) == getRequestCode() + 1) {
            Map<String, Object> map = new HashMap<>();
            map.put(getResultKey(), ByteUtils.byte2UnsignedInt(result[3], result[4]));
            onComplete(map);
        } else {
            onDataParseError(result);
        }
    }
}
