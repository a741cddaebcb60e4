package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.AbstractCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Command 1028 of the command factories; no caller in this program says more of it. Reads one value. Request 0xFF 0xFE 0x51 and the sum; the answer is 0xFF 0xFE 0x52, the value (two bytes,
 * big-endian unsigned) and the sum, completed as "value" (this SDK's own command bytes, see
 * AbstractCommand).
 */
public class Type1028Command extends AbstractCommand {

    public static final String KEY = "value";

    public Type1028Command(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return frame(0x51);
    }

    @Override
    public int getType() {
        return 1028;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result != null && result.length == 7 && (result[2] & 0xFF) == 0x52) {
            Map<String, Object> map = new HashMap<>();
            map.put(KEY, ByteUtils.byte2UnsignedInt(result[3], result[4]));
            onComplete(map);
        } else {
            onDataParseError(result);
        }
    }
}
