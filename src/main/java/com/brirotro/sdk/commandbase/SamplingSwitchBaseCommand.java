package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/** Starts or stops sampling: 0x34 0x01 and the parameter; the patch acks with 0x0A 0x35. */
public abstract class SamplingSwitchBaseCommand extends AbstractCommand {

    public static final String KEY_SAMPLING_STATUS = "samplingStatus";
    public static int startParam = 0;
    public static int stopParam = 1;

    public SamplingSwitchBaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    public byte[] createRequestData(int param) {
        return frame(0x34, 0x01, param);
    }

    public void saveSamplingStatus(boolean sampling) {
        saveDeviceInfo(KEY_SAMPLING_STATUS, sampling);
    }
}
