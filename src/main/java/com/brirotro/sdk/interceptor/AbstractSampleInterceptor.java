package com.brirotro.sdk.interceptor;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

/**
 * Base of the chain's steps. The steps of this SDK name their check and their work in several
 * ways (accept, isDataValid, isValidData, isValidSample, canProcess, filter, validate; process,
 * analyze, interceptData, merge, compensateTemperature, processSample, storeSample): each name is
 * one link of the same check and the same work, so a step overrides whichever its class uses and
 * DataChain reaches it through intercept.
 */
public abstract class AbstractSampleInterceptor implements SampleInterceptor {

    public Device device;
    public Device mDevice;
    /** Whether this step serves the flash (stored) stream rather than the real-time one. */
    public boolean flash;
    public String tag = getClass().getSimpleName();
    public String logTag = tag;

    public AbstractSampleInterceptor(Device device, boolean flash) {
        this.device = device;
        this.mDevice = device;
        this.flash = flash;
    }

    /** The chain's call: the work on an accepted sample, the sample itself otherwise. */
    public SampleData intercept(SampleData sampleData) {
        if (sampleData == null || !accept(sampleData)) {
            return sampleData;
        }
        return process(sampleData);
    }

    @Override
    public boolean accept(SampleData sampleData) {
        return isDataValid(sampleData);
    }

    public boolean isDataValid(SampleData sampleData) {
        return isValidData(sampleData);
    }

    public boolean isValidData(SampleData sampleData) {
        return isValidSample(sampleData);
    }

    public boolean isValidSample(SampleData sampleData) {
        return canProcess(sampleData);
    }

    public boolean canProcess(SampleData sampleData) {
        return filter(sampleData);
    }

    public boolean filter(SampleData sampleData) {
        return validate(sampleData);
    }

    public boolean validate(SampleData sampleData) {
        return sampleData != null;
    }

    @Override
    public SampleData process(SampleData sampleData) {
        return analyze(sampleData);
    }

    public SampleData analyze(SampleData sampleData) {
        return interceptData(sampleData);
    }

    public SampleData interceptData(SampleData sampleData) {
        return merge(sampleData);
    }

    public SampleData merge(SampleData sampleData) {
        return compensateTemperature(sampleData);
    }

    public SampleData compensateTemperature(SampleData sampleData) {
        return processSample(sampleData);
    }

    public SampleData processSample(SampleData sampleData) {
        return storeSample(sampleData);
    }

    public SampleData storeSample(SampleData sampleData) {
        return sampleData;
    }

    /** The hub's handler of this step's device. */
    public DeviceMaster getDeviceMaster() {
        return DeviceHub.getInstance().getDeviceHandler(device);
    }

    @Override
    public void setBaselineOpen(boolean baselineOpen) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void destroy() {
    }

    public void logD(String tag, String msg) {
        LogUtils.d(tag, msg);
    }

    public void logI(String tag, String msg) {
        LogUtils.i(tag, msg);
    }

    public void logW(String tag, String msg) {
        LogUtils.w(tag, msg);
    }

    public void logE(String tag, String msg) {
        LogUtils.e(tag, msg);
    }
}
