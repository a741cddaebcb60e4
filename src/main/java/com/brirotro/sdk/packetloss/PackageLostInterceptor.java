package com.brirotro.sdk.packetloss;

import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.utils.LogCommon;

/**
 * Notes the samples lost between two in the stream: one sample covers a second, so a gap of n
 * seconds after the last sample means n - 1 lost. The count goes into the sample's extras under
 * "lostCount".
 */
public class PackageLostInterceptor extends AbstractSampleInterceptor {

    public static final String KEY_LOST_COUNT = "lostCount";
    private Long lastTime;

    public PackageLostInterceptor(Device device, boolean flash) {
        super(device, flash);
    }

    @Override
    public boolean validate(SampleData sampleData) {
        return sampleData != null && sampleData.getTime() != null;
    }

    @Override
    public SampleData process(SampleData sampleData) {
        long time = sampleData.getTime();
        long lost = 0;
        if (lastTime != null && time > lastTime) {
            lost = Math.max(0, (time - lastTime + 500) / 1000 - 1);
        }
        if (lost > 0) {
            logW(tag, LogCommon.getPrefix(device) + ", flash = " + flash + ", " + lost + " samples lost before " + time);
        }
        sampleData.getExtras().put(KEY_LOST_COUNT, lost);
        if (lastTime == null || time > lastTime) {
            lastTime = time;
        }
        return sampleData;
    }

    @Override
    public void clear() {
        lastTime = null;
    }
}
