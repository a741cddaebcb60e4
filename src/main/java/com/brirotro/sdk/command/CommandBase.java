package com.brirotro.sdk.command;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.PatchStatusInfo;

/**
 * The patch-status request (type 1017, request code 13, answered with code 14); subclasses parse
 * the answer. PatchStatusEvent carries a status on the event bus to the device's EcgDeviceMaster.
 */
public abstract class CommandBase extends RealCommand {

    public CommandBase(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] result = new int[]{0xff, 0xfe, 13, 0, 0};
        initCheckSum(result);
        return ByteUtils.intArray2ByteArray(result);
    }

    @Override
    public int getType() {
        return 1017;
    }

    public static class PatchStatusEvent {
        public Device device;
        public PatchStatusInfo patchStatus;
    }
}
