package com.brirotro.sdk.device7;

import android.content.Context;

import com.brirotro.sdk.command.checkmeo2.file.FileSynchronizer;
import com.brirotro.sdk.model.Device;

/**
 * DeviceHub's handler of a Checkme O2 oximeter: the file synchronizer that downloads its history,
 * and the last valid waveform point, which stands in for invalid points of the live waveform.
 */
public class CheckmeO2DeviceSession extends DeviceMaster {
    private final FileSynchronizer sessionContext;
    private volatile int lastSample;

    public CheckmeO2DeviceSession(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
        sessionContext = new FileSynchronizer(device);
    }

    public FileSynchronizer getSessionContext() {
        return sessionContext;
    }

    public int getLastSample() {
        return lastSample;
    }

    public void recordSample(int sample) {
        lastSample = sample;
    }
}
