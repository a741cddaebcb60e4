package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.AbstractCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Command 1020 of the command factories; no caller in this program says more of it. Reads one value. Request 0xFF 0xFE 0x53 and the sum; the answer is 0xFF 0xFE 0x54, the value (two bytes,
 * big-endian unsigned) and the sum, completed as "value" (this SDK's own command bytes, see
 * AbstractCommand).
 */
public class Type1020Command extends AbstractCommand {

    public static final String KEY = "value";

    public Type1020Command(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return frame(0x53);
    }

    @Override
    public int getType() {
        return 1020;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result != null && result.length == 7 && (result[2] & 0xFF) == 0x54) {
            Map<String, Object> map = new HashMap<>();
            map.put(KEY, ByteUtils.byte2UnsignedInt(result[3], result[4]));
            onComplete(map);
        } else {
            onDataParseError(result);
        }
    }
}
