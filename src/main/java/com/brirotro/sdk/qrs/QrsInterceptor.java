/*
 * Filters incoming ECG sample packets, computes heart metrics for each with the denoise tool, and
 * delays output by one sample. Each processed sample is stored per device and flash flag, and the
 * previously stored sample is returned, enriched with baseline-corrected ECG and rwl, once the
 * current one shows the stream is continuous. A time of -1 acts as a flush signal that returns the
 * stored sample without calculating. Before use, the stored sample is dropped when sampling
 * frequencies changed or it is too old, and both samples pass through the baseline remover.
 */
package com.brirotro.sdk.qrs;

import android.util.Log;

import com.brirotro.sdk.core.qrs.QRSResult;
import com.brirotro.sdk.device.vv330.config.DeviceSetup;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.BaseLineRemover;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.open.proto.flatbuffer.FBS_SampleDataUtils;
import com.brirotro.sdk.open.utils.DenoiseTool;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.vv330.FirmwareChecker;

import java.io.Serializable;

/**
 * QRS 拦截器
 */
public class QrsInterceptor extends AbstractSampleInterceptor implements Serializable {

    /**
     * Created in the constructor and nulled by destroy; once it is null, accept rejects every
     * sample.
     */
    public DenoiseTool denoiseTool;

    /**
     * Seeded with the stored previous sample when its list is empty, then fed every current sample
     * in process.
     */
    public BaseLineRemover baseLineRemover;

    public static final String TAG = "QRSInterceptor";

    @Override
    public boolean accept(SampleData sampleData) {
        // Check order matters: a missing time rejects the sample, but time -1 is accepted even
        // with no ECG, because process answers it by returning the cached sample.
        Long time = (Long) sampleData.getData(DataType.DataKey.time);
        int[] rawData = (int[]) sampleData.getData(DataType.DataKey.ecg);
        if (time == null) {
            logD(logTag, LogCommon.getPrefix(device) + ", time is null, ignore QRSInterceptor");
            return false;
        }

        if (time.longValue() == -1L) {
            logW(logTag, LogCommon.getPrefix(device) + ", cache data post signal time = -1");
            return true;
        }

        // Reached only for real timestamps, so an empty or missing ECG array rejects the sample.
        if (!(rawData != null && rawData.length > 0)) {
            logD(logTag, "TIME: " + time + ", " + "ecg is empty, ignore QRSInterceptor");
            return false;
        }

        if (denoiseTool == null) {
            return false;
        }
        // Only after every local check passes does the base class decide.
        return super.accept(sampleData);
    }

    @Override
    public SampleData process(SampleData sampleData) {
        // Flush path: the stored sample comes back unchanged and stays in storage, and no
        // calculation runs.
        if (sampleData.getTime().longValue() == -1L) {
            return loadSample(sampleData.deviceID, sampleData.isFlash());
        }

        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // When the checker rejects the firmware, only denoised ECG is added and the same sample
        // returns at once, bypassing storage and the one-sample delay.
        if (!FirmwareChecker.isFirmwareSupported(fwVersion, device.getModel())) {
            int[] newEcg = denoiseTool.denoise(sampleData);
            sampleData.putData(DataType.DataKey.denoiseEcg, newEcg);
            return sampleData;
        }

        QRSResult qrsResult = denoiseTool.calculate(sampleData, isAnimalHrAlgoEnabled());
        sampleData.putData(DataType.DataKey.rri, qrsResult.rri);
        sampleData.putData(DataType.DataKey.hr, qrsResult.HR);
        sampleData.putData(DataType.DataKey.rmssd, qrsResult.rMSSD);

        // A nonzero code overwrites hr, so hr then carries the code instead of the computed rate;
        // for example code 3 gives hr 3.
        if (qrsResult.code != 0) {
            sampleData.putData(DataType.DataKey.hr, qrsResult.code);
        }
        sampleData.putData(DataType.DataKey.denoiseEcg, qrsResult.ecg);
        sampleData.putData(DataType.DataKey.snr, qrsResult.snr);
        sampleData.putData(DataType.DataKey.noise, qrsResult.noise);

        // 1、处理冗余的基线漂移噪声数据
        SampleData lastSampleData = loadSample(sampleData.deviceID, sampleData.isFlash());
        // The stored sample is treated as lost when the acc or ECG frequency differs, or when it
        // is older than 30 days (2,592,000,000 ms) for product type 1 or 4 days (345,600,000 ms)
        // for type 0; other product types get only the frequency check.
        if (lastSampleData != null
                && lastSampleData.getTime() != null
                && sampleData.getTime() != null) {
            boolean lost = false;
            if (lastSampleData.getDataType(DataType.DataKey.accFrequency) != sampleData.getDataType(DataType.DataKey.accFrequency)
                    || lastSampleData.getDataType(DataType.DataKey.ecgFrequency) != sampleData.getDataType(DataType.DataKey.ecgFrequency)
            ) {
                // 发生采样频率跳变的情况
                lost = true;
            } else if (device.getProductType() == 1) {
                long diff = 30L * (24 * 60 * 60 * 1000L);
                if (sampleData.getTime() - lastSampleData.getTime() > diff) {
                    // 间隔超过30天
                    lost = true;
                }
            } else if (device.getProductType() == 0) {
                long diff = 4L * (24 * 60 * 60 * 1000L);
                if (sampleData.getTime() - lastSampleData.getTime() > diff) {
                    // 间隔超过4天
                    lost = true;
                }
            }

            if (lost) {
                lastSampleData = null;
            }
        }

        // After a restart the remover's list is empty, so it is first given the stored predecessor
        // before the current sample.
        if (lastSampleData != null && baseLineRemover.getListSize() == 0) {
            baseLineRemover.handle(lastSampleData);
        }

        // 2、去除冗余的基线漂移数据
        SampleData newLastSampleData = baseLineRemover.handle(sampleData);
        if (newLastSampleData != null && lastSampleData != null) {
            long preTime = lastSampleData.getTime();;
            // Only the remover's output for the same timestamp may replace the stored sample's
            // denoised ECG; the remover writes its ECG under the ecg key.
            if (newLastSampleData.getTime() == preTime) {
                lastSampleData.putData(DataType.DataKey.denoiseEcg,
                        newLastSampleData.getData(DataType.DataKey.ecg));
            }
        }

        // 3、保存最新的数据
        saveSample(sampleData.deviceID, sampleData.isFlash(), sampleData);

        // The current sample is already saved at this point, so whatever is returned here is the
        // earlier one.
        if (lastSampleData != null) {
            try {
                // 当前时间与上一个时间的差值不大于0或不小于2.5秒时视为不连续数据
                long delay = sampleData.getTime() - lastSampleData.getTime();
                // A duplicate or earlier time emits nothing, and because the current sample
                // already replaced the stored one, the previous sample is never emitted.
                if (delay <= 0) {
                    logW(logTag, "flash = " + flash + ", " + "discontinuous data: preTime = " + lastSampleData.time
                            + ", currTime = " + sampleData.time);
                    return null;
                }

                // Example: previous 10,000 ms and current 12,600 ms give delay 2,600, so the
                // previous sample is returned without rwl.
                if (delay >= 2500L) {
                    logW(logTag, "flash = " + flash + ", " + "discontinuous data: preTime = " + lastSampleData.time
                            + ", currTime = " + sampleData.time);
                    return lastSampleData;
                }

                // rwl from the current calculation is attached to the previous sample only for a
                // delay between 1 and 2,499 ms and code 0.
                if (qrsResult.code == 0) {
                    lastSampleData.putData(DataType.DataKey.rwl, qrsResult.rwl);
                }
                return lastSampleData;
            } catch (Exception e) {
                // Any exception while building the result is logged and nothing is emitted.
                logE(logTag, Log.getStackTraceString(e));
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The remover's pop listener does nothing, so only the return value of handle is used.
     */
    public QrsInterceptor(Device device, boolean flash) {
        super(device, flash);
        denoiseTool = new DenoiseTool(flash);
        baseLineRemover = new BaseLineRemover(device, new BaseLineRemover.Listener() {
            @Override
            public void onDataPop(Device device, SampleData sampleData) {

            }
        });
        logTag = TAG;
    }

    public static String cacheKey(String deviceID, boolean flash) {
        // Example: deviceID "A1" with flash true gives "QRSInterceptor_A1true_fbs", so live and
        // flash streams of one device keep separate slots.
        return TAG + "_" + deviceID + (flash) + "_fbs";
    }

    /**
     * Each call overwrites the device's single slot with the serialized sample.
     */
    public static void saveSample(String deviceID, boolean flash, SampleData sampleData) {
        String key = cacheKey(deviceID, flash);
        byte[] bytes = FBS_SampleDataUtils.serializeSampleData(sampleData);
        VivaLINKMMKV.defaultMMKV().encode(key, bytes);
    }

    public static SampleData loadSample(String deviceID, boolean flash) {
        String key = cacheKey(deviceID, flash);
        // The empty-array default means a missing key yields null rather than a decode attempt.
        byte[] bytes = VivaLINKMMKV.defaultMMKV().decodeBytes(key, new byte[0]);
        if (bytes != null && bytes.length > 0) {
            return FBS_SampleDataUtils.deserializeSampleData(bytes);
        }
        return null;
    }

    public static void removeSample(String deviceID, boolean flash) {
        String key = cacheKey(deviceID, flash);
        VivaLINKMMKV.defaultMMKV().remove(key);
    }

    @Override
    public void destroy() {
        super.destroy();
        baseLineRemover.destroy();
        // The denoise tool is destroyed and cleared only when it exists and isReseted() is false;
        // otherwise the field keeps its reference.
        if (denoiseTool != null && !denoiseTool.isReseted()) {
            denoiseTool.destroy();
            denoiseTool = null;
        }
    }

    /**
     * Read on every calculation, so a setup change applies to the next sample.
     */
    public final boolean isAnimalHrAlgoEnabled() {
        return DeviceSetup.getInstance().isAnimalHrAlgoEnable(device);
    }
}
