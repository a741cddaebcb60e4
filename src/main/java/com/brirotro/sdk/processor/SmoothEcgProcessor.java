/*
 * An interceptor that checks ECG packets, converts raw ECG counts to floats by dividing by the
 * packet's magnification, and can add a filtered copy from BrirotroLibrary.filterEcg. accept runs
 * first to reject or patch packets, so process can unbox time and magnification without null
 * checks.
 */
package com.brirotro.sdk.processor;

import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

/**
 * 对心电数据做平滑处理
 */
@Deprecated
public class SmoothEcgProcessor extends AbstractSampleInterceptor {

    public boolean smooth;
    public long prevTime;

    public SmoothEcgProcessor(Device mDevice, boolean flash, boolean smooth) {
        super(mDevice, flash);
        this.smooth = smooth;
    }

    @Override
    public boolean accept(SampleData data) {
        Long time = data.getData(DataType.DataKey.time);
        Integer magnification = data.getData(DataType.DataKey.magnification);
        int[] ecgData = data.getData(DataType.DataKey.ecg);
        if(time == null || time <= 0 || ecgData == null || ecgData.length == 0){
            return false;
        }
        // A missing or non-positive magnification is replaced with 3776, so the division in
        // process never uses zero.
        if(magnification == null || magnification<=0){
            data.putData(DataType.DataKey.magnification, 3776);
        }
        return super.accept(data);
    }

    @Override
    public SampleData process(SampleData data) {
        long time = (long)data.getData(DataType.DataKey.time);
        int magnification = (int)data.getData(DataType.DataKey.magnification);
        int[] ecgData = data.getData(DataType.DataKey.ecg);

        float[] ecgDataInMillivolt = new float[ecgData.length];
        for (int k = 0; k < ecgData.length; k++) {
            // For example, with magnification 3776 a raw value of 1888 becomes 0.5.
            ecgDataInMillivolt[k] = ecgData[k] / (magnification * 1f);
        }
        data.putData(DataType.DataKey.ecgInMillivolt, ecgDataInMillivolt);

        if (smooth) {
            boolean needResetSmooth = false;
            // The filter is reset on the first packet, while prevTime is still 0. It is also reset
            // when the gap since the last packet is strictly between 500 and 2000 ms, for example
            // 1000 ms. Gaps of 400 ms or 2500 ms keep the filter state.
            if (prevTime > 0) {
                long period = time - prevTime;
                if (500L < period &&
                        period < 2000L) {
                    needResetSmooth = true;
                }
            } else {
                needResetSmooth = true;
            }
            prevTime = time;
            float[] smoothEcgDataInMillivolt = BrirotroLibrary.filterEcg(ecgDataInMillivolt, needResetSmooth);
            data.putData(DataType.DataKey.smoothEcgInMillivolt, smoothEcgDataInMillivolt);
        }
        return data;
    }
}
