package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.AbstractCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the patch's ECG magnification (CommandAllType.readEcgMagnification). Request 0xFF 0xFE 0x55 and the sum; the answer is 0xFF 0xFE 0x56, the value (two bytes,
 * big-endian unsigned) and the sum, completed as "magnification" (this SDK's own command bytes, see
 * AbstractCommand).
 */
public class Type2028Command extends AbstractCommand {

    public static final String KEY = "magnification";

    public Type2028Command(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return frame(0x55);
    }

    @Override
    public int getType() {
        return 2028;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result != null && result.length == 7 && (result[2] & 0xFF) == 0x56) {
            Map<String, Object> map = new HashMap<>();
            map.put(KEY, ByteUtils.byte2UnsignedInt(result[3], result[4]));
            onComplete(map);
        } else {
            onDataParseError(result);
        }
    }
}
