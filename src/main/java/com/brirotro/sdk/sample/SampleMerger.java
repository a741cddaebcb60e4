/*
 * Intercepts samples from a device. It uses filter to decide which samples go on. In merge, it
 * either passes each sample through or holds one back and combines it with the next.
 */
package com.brirotro.sdk.sample;

import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.interceptor.SampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

public class SampleMerger extends AbstractSampleInterceptor implements SampleInterceptor {
    public SampleData lastData;

    /**
     * 基线开启
     */
    public volatile boolean baselineOpen;

    @Override
    public boolean filter(SampleData data) {
        // VVBP devices always return true; otherwise firmware at or above 1.2.1.0023 returns
        // false, and older firmware defers to the superclass.
        if (DeviceInfoUtils.isVVBP(mDevice)) return true;
        String fwVersion = DeviceInfoUtils.getFwVersion(mDevice);
        if (VersionUtils.compareVersion(fwVersion, "1.2.1.0023") >= 0) {
            return false;
        }

        return super.filter(data);
    }

    @Override
    public void setBaselineOpen(boolean baselineOpen) {
        // 无论参数为何，均开启基线
        this.baselineOpen = true;
    }

    public SampleMerger(Device mDevice, boolean flash) {
        super(mDevice, flash);

        // VVBP 设备的数据全都保持原样
        if (DeviceInfoUtils.isVVBP(mDevice)) {
            // setBaselineOpen ignores its argument, so this call sets baselineOpen to true.
            setBaselineOpen(false);
        }
    }

    @Override
    public SampleData merge(SampleData vitalData) {
        // With baselineOpen set, samples pass through unchanged, though lastData is still updated.
        if (baselineOpen) {
            lastData = vitalData;
            return vitalData;
        }
        // Otherwise the output lags by one sample. The first call returns null, and each later
        // call copies hr, rwl and rri from the new sample into the held one and returns it. For
        // samples A, B and C the results are null, then A carrying B's three values, then B
        // carrying C's.
        if (lastData == null) {
            lastData = vitalData;
            return null;
        } else {
            lastData.putData(DataType.DataKey.hr, vitalData.getData(DataType.DataKey.hr));
            lastData.putData(DataType.DataKey.rwl, vitalData.getData(DataType.DataKey.rwl));
            lastData.putData(DataType.DataKey.rri, vitalData.getData(DataType.DataKey.rri));
            SampleData data = lastData;
            lastData = vitalData;
            return data;
        }
    }


}
