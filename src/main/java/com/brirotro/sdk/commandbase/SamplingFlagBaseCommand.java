package com.brirotro.sdk.commandbase;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

/** Sets or clears the sampling flag: 0x34 0x02 and the parameter; acked with 0x0A 0x35. */
public abstract class SamplingFlagBaseCommand extends AbstractCommand {

    public static final String KEY_SAMPLING_FLAG = "samplingFlag";

    public SamplingFlagBaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    public byte[] createRequestData(int param) {
        return frame(0x34, 0x02, param);
    }

    public void saveSamplingFlag(boolean flag) {
        saveDeviceInfo(KEY_SAMPLING_FLAG, flag);
    }
}
