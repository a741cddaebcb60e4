/*
 * Sends the patch-sampling request with parameter 1 and expects a 7-byte reply with 0x0A at index
 * 2 and 0x08 at index 3. On a match it completes, then records patchSamplingStatus as false in the
 * device info. Any other reply goes to onDataParseError.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

public class PatchSamplingOffCommand extends com.brirotro.sdk.commandbase.PatchSamplingBaseCommand {

    /**
     * Off sends 1 and expects acknowledgement 0x08, while PatchSamplingOnCommand sends 2 and
     * expects 0x07.
     */
    public static int commandParam = 1;

    public PatchSamplingOffCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        return createRequestData(commandParam);
    }

    @Override
    public int getType() {
        return 1010;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }
        int sof = result[2] & 0xFF;
        int type = result[3] & 0xFF;
        if (sof == 0x0A && type == 0x08) {
            // onComplete runs before saveDeviceInfo, so patchSamplingStatus is updated only after
            // the callback returns.
            onComplete();
            saveDeviceInfo("patchSamplingStatus", false);
        } else {
            onDataParseError(result);
        }
    }


}
