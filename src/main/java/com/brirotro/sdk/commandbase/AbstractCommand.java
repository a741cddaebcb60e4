package com.brirotro.sdk.commandbase;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

/**
 * Base of the patch commands. The request frames of the command families below are built as
 * 0xFF 0xFE, the command byte, its parameter bytes and the two-byte sum (RealCommand.initCheckSum).
 * The command and parameter bytes of those families are this SDK's own choice, written from the
 * acknowledgements their commands expect; the patch's published values are not known here.
 */
public abstract class AbstractCommand extends RealCommand {

    public AbstractCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    /** 0xFF 0xFE, then the given command and parameter bytes, then the sum. */
    protected static byte[] frame(int... body) {
        int[] data = new int[body.length + 4];
        data[0] = 0xFF;
        data[1] = 0xFE;
        System.arraycopy(body, 0, data, 2, body.length);
        initCheckSum(data);
        return ByteUtils.intArray2ByteArray(data);
    }

    /** Keeps a value in the device's extra info, where the device masters read it. */
    public void saveDeviceInfo(String key, boolean value) {
        device.putExtraInfo(key, value);
    }
}
