package com.brirotro.sdk.command2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.commandbase.AbstractCommand;
import com.brirotro.sdk.model.Device;

/**
 * Writes the blood pressure sampling interval in minutes (writeBPSamplingInterval), param
 * "interval" (Integer). Request 0xFF 0xFE 0x4A, the interval (two bytes, big-endian) and the sum,
 * acked with 0x0A 0x35 (this SDK's own command bytes, see AbstractCommand).
 */
public class WriteBpSamplingIntervalCommand extends AbstractCommand {

    public static final String KEY = "interval";

    public WriteBpSamplingIntervalCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public boolean isParameterOK() {
        return isTypeParameterOK(Integer.class, params.get(KEY), KEY);
    }

    @Override
    public byte[] getRequestData() {
        int interval = (Integer) params.get(KEY);
        return frame(0x4A, (interval >> 8) & 0xFF, interval & 0xFF);
    }

    @Override
    public int getType() {
        return CommandAllType.writeBPSamplingInterval;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result != null && result.length == 7 && (result[2] & 0xFF) == 0x0A && (result[3] & 0xFF) == 0x35) {
            onComplete();
        } else {
            onDataParseError(result);
        }
    }
}
