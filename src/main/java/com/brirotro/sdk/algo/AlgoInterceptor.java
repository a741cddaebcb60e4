/*
 * Runs each ECG and accelerometer sample through AlgoDetector, writes the derived vitals back into
 * it, optionally merges a result from ETEManager, and returns samples one step late. Each call
 * saves the current sample as a FlatBuffer in MMKV under a key per device and flash flag, then
 * returns the previously saved sample, with its denoised ECG refreshed by BaseLineRemover when
 * timestamps match. A sample with time -1 only flushes that saved sample. Profiles set the ETE
 * parameters, and the constructor applies defaults first.
 */
package com.brirotro.sdk.algo;

import android.util.Log;

import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.core.algo.AlgoDetector;
import com.brirotro.sdk.core.algo.AlgoResult;
import com.brirotro.sdk.device.vv330.config.DeviceSetup;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.interceptor.ProfileListener;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.BaseLineRemover;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.open.proto.flatbuffer.FBS_SampleDataUtils;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.vital.ete.ETEDataReceiveListener;
import com.brirotro.sdk.vital.ete.ETEManager;
import com.brirotro.sdk.vital.ete.ETEParameter;
import com.brirotro.sdk.vital.ete.ETEResult;

import java.io.Serializable;

public class AlgoInterceptor extends AbstractSampleInterceptor implements Serializable, ProfileListener {
    public static final String TAG = "AlgoInterceptor";

    public AlgoDetector algoDetector;
    /**
     * Written by the ETE listener callback and read and cleared in process, both while holding
     * this instance's lock.
     */
    public volatile ETEResult eteResult;
    public ETEManager eteManager;
    public BaseLineRemover baseLineRemover;
    public Profile profile;


    public AlgoInterceptor(Device device, boolean flash) {
        super(device, flash);
        tag = TAG;
        algoDetector = new AlgoDetector();
        // Popped data is ignored here because process uses the value returned by handle instead.
        baseLineRemover = new BaseLineRemover(device, new BaseLineRemover.Listener() {
            @Override
            public void onDataPop(Device device, SampleData data) {

            }
        });

        eteManager = new ETEManager(device, flash);
        eteManager.registerETEDataReceiveListener(new ETEDataReceiveListener() {
            @Override
            public void onETEResultUpdated(ETEResult result) {
                synchronized (AlgoInterceptor.this) {
                    eteResult = result;
                }
            }
        });
        // Defaults are applied so ETEManager has parameters before any profile arrives.
        applyEteParameters("default", 30, Profile.Gender.M, 180, 75);
    }

    public final int applyEteParameters(String accountId, int age, Profile.Gender gender, int height, int weight) {
        ETEParameter eteParameter = new ETEParameter();
        eteParameter.age = age;
        // Gender F maps to 1, and every other value, including null, maps to 2.
        eteParameter.gender = (gender == Profile.Gender.F) ? 1 : 2;
        eteParameter.height = height;
        eteParameter.weight = weight;
        eteParameter.accountId = accountId;
        int r = eteManager.setETEParameters(eteParameter);
        // A return of 1 is treated as success; any other code is logged and passed back to the
        // caller.
        if (r != 1) {
            logE(tag, "setETEParameters failed");
        }
        return r;
    }

    public int applyProfile(Profile profile) {
        this.profile = profile;
        // The profile field is updated even when null, but the ETE parameters then stay as they
        // were and 0 is returned.
        if (profile == null) {
            return 0;
        }
        return applyEteParameters(profile.id, profile.age, profile.gender, profile.height, profile.weight);
    }

    @Override
    public void destroy() {
        super.destroy();
        baseLineRemover.destroy();
    }

    @Override
    public SampleData process(SampleData sampleData) {
        // Time -1 is a flush signal: the saved previous sample is returned without running any
        // algorithm.
        if (sampleData.getTime() == -1L) {
            return loadCache(sampleData.deviceID, sampleData.isFlash());
        }
        long now = sampleData.getData(DataType.DataKey.time);
        int[] ecg = sampleData.getData(DataType.DataKey.ecg);
        int ecgFrequency = sampleData.getData(DataType.DataKey.ecgFrequency);
        int accFrequency = sampleData.getData(DataType.DataKey.accFrequency);
        Motion[] accVector = sampleData.getData(DataType.DataKey.acc);
        int[] accX = new int[accVector.length];
        int[] accY = new int[accVector.length];
        int[] accZ = new int[accVector.length];
        for (int i = 0; i < accVector.length; i++) {
            accX[i] = accVector[i].getX();
            accY[i] = accVector[i].getY();
            accZ[i] = accVector[i].getZ();
        }

        // A null result returns early, before the cache is touched, so the saved predecessor stays
        // in place.
        AlgoResult algoResult = algoDetector.detect(ecg, now, accX, accY, accZ, ecgFrequency, accFrequency);
        if (algoResult == null) {
            return null;
        }
        sampleData.putData(DataType.DataKey.hr, algoResult.hr);
        sampleData.putData(DataType.DataKey.rri, algoResult.rri);
        sampleData.putData(DataType.DataKey.rwl, algoResult.rwl);
        sampleData.putData(DataType.DataKey.rmssd, algoResult.hrv);
        sampleData.putData(DataType.DataKey.noise, algoResult.noise);
        sampleData.putData(DataType.DataKey.snr, algoResult.snr);
        sampleData.putData(DataType.DataKey.posture, algoResult.posture);
        sampleData.putData(DataType.DataKey.activityScore, algoResult.activityScore);
        // The integer activity flag is stored as a boolean, true only when it equals 1.
        sampleData.putData(DataType.DataKey.activity, algoResult.activity == 1);
        sampleData.putData(DataType.DataKey.rr, algoResult.rr);
        sampleData.putData(DataType.DataKey.avRR, algoResult.avRR);

        // Each denoised value is narrowed to int with a cast before storing.
        int[] denoiseEcgInts = new int[algoResult.denoiseEcg.length];
        for (int i = 0; i < algoResult.denoiseEcg.length; i++) {
            denoiseEcgInts[i] = (int) algoResult.denoiseEcg[i];
        }
        sampleData.putData(DataType.DataKey.denoiseEcg, denoiseEcgInts);
        if (sampleData.getDataType(DataType.DataKey.leadOn) == null) {
            // Samples without a leadOn entry are marked as lead-on true.
            sampleData.putData(DataType.DataKey.leadOn, true);
            logW(tag, "data has no leadOn field, use default false.");
        }
        int[] rriInts = sampleData.getData(DataType.DataKey.rri);
        // ETE analysis runs only with at least 10 accelerometer points, a non-empty rri array and
        // ETE enabled for this device in DeviceSetup.
        if (accVector.length >= 10 && rriInts != null && rriInts.length > 0 && DeviceSetup.getInstance().isEteResultEnable(device)) {
            try {
                eteManager.analyzerData(sampleData);
                synchronized (this) {
                    if (eteResult != null) {
                        // For VVBP devices whose protocol is not "0x43", heart rate is replaced by
                        // the ETE corrected value.
                        if (sampleData.deviceModel == DeviceModel.VVBP && !"0x43".equalsIgnoreCase((String) sampleData.getData(DataType.DataKey.protocol))) {
                            sampleData.putData(DataType.DataKey.hr, eteResult.ETEcorrectedHr);
                        }
                        sampleData.putData(DataType.DataKey.EEAlgo, eteResult);
                        // Clearing the result means each ETE result is attached to one sample
                        // only.
                        eteResult = null;
                    }
                }
            } catch (Exception e) {
                // ETE failures are logged and processing continues without an ETE result.
                logE(tag, LogCommon.getPrefix(device) + ", time = " + sampleData.getTime() + "\n" + Log.getStackTraceString(e));
            }
        }
        GSON.toJson(sampleData);

        SampleData preSampleData = loadCache(sampleData.deviceID, sampleData.isFlash());
        // The saved sample is dropped if either frequency entry differs from the current one, or
        // if it is too old. Product type 1 allows 30 days (2,592,000,000 ms, computed as long),
        // product type 0 allows 4 days (345,600,000 ms), and other types have no age limit.
        if (preSampleData != null && (preSampleData.getDataType(DataType.DataKey.accFrequency) != sampleData.getDataType(DataType.DataKey.accFrequency) ||
                preSampleData.getDataType(DataType.DataKey.ecgFrequency) != sampleData.getDataType(DataType.DataKey.ecgFrequency) ||
                (device.getProductType() == 1 ? System.currentTimeMillis() - preSampleData.getTime() > 30L * 24 * 60 * 60 * 1000 :
                        (device.getProductType() == 0 ? System.currentTimeMillis() - preSampleData.getTime() > 4 * 24 * 60 * 60 * 1000 : false)))) {
            preSampleData = null;
        }

        // An empty remover, as on a fresh instance, is first seeded with the saved predecessor.
        if (preSampleData != null && baseLineRemover.getListSize() == 0) {
            baseLineRemover.handle(preSampleData);
        }

        SampleData newDenoiseData = baseLineRemover.handle(sampleData);

        // res with denoise data
        if (newDenoiseData != null && preSampleData != null) {
            long newSampleTime = newDenoiseData.getTime();
            long preSampleTime = preSampleData.getTime();
            // Denoised data is copied only when the sample popped by the remover is the same one,
            // matched by timestamp, as the saved predecessor.
            if (newSampleTime == preSampleTime) {
                preSampleData.putData(DataType.DataKey.denoiseEcg, newDenoiseData.getData(DataType.DataKey.denoiseEcg));
            }
        }

        // The current sample is saved before the continuity checks, so it becomes the next
        // predecessor even when this call returns null.
        saveCache(sampleData.deviceID, sampleData.isFlash(), sampleData);

        if (preSampleData != null) {
            try {
                // Example: previous time 1000 and current time 2000 give a diff of 1000, so the
                // previous sample is returned normally. A diff of 0 or less returns null. A diff
                // of 2500 or more is only logged, and the sample is still returned.
                long diff = sampleData.getTime() - preSampleData.getTime();
                if (diff <= 0) {
                    logW(tag, "flash = " + flash + ", discontinuous data: preTime = " + preSampleData.time + ", currTime = " + sampleData.time);
                    return null;
                } else if (diff >= 2500) {
                    logW(tag, "flash = " + flash + ", discontinuous data: preTime = " + preSampleData.time + ", currTime = " + sampleData.time);
                } else if (algoResult.hr == 0) {
                    // When the current heart rate is 0, the current rwl value is copied onto the
                    // returned previous sample.
                    preSampleData.putData(DataType.DataKey.rwl, algoResult.rwl);
                }
            } catch (Exception e) {
                logE(tag, Log.getStackTraceString(e));
                return null;
            }
            return preSampleData;
        }
        return null;
    }

    public static String cacheKey(String deviceID, boolean flash) {
        // Example: device "A1" with flash true gives "AlgoInterceptor_A1true_fbs", so live and
        // flash streams keep separate caches.
        return TAG + "_" + deviceID + flash + "_fbs";
    }

    @Override
    public boolean isValidData(SampleData sampleData) {
        Long now = sampleData.getData(DataType.DataKey.time);
        int[] ecg = sampleData.getData(DataType.DataKey.ecg);
        Integer magnification = sampleData.getData(DataType.DataKey.magnification);

        if (now == null) {
            logD(tag, LogCommon.getPrefix(device) + ", time is null, ignore QRSInterceptor");
            return false;
        } else {
            // A time of -1 passes before the ECG check, so flush signals without ECG still reach
            // process.
            if (now == -1L) {
                logW(tag, LogCommon.getPrefix(device) + ", cache data post signal time = -1");
                return true;
            }
        }

        if (ecg == null || ecg.length <= 0) {
            logD(tag, "TIME: " + now + ", ecg is empty, ignore QRSInterceptor");
            return false;
        } else {
            if (magnification == null || magnification <= 0) {
                // A missing or non-positive magnification defaults to 3776 when
                // RealCommand.isUnder_V2_0_0(device) holds, otherwise to 1000.
                sampleData.putData(DataType.DataKey.magnification, RealCommand.isUnder_V2_0_0(device) ? 3776 : 1000);
            }
            return super.isValidData(sampleData);
        }
    }

    public static void saveCache(String deviceID, boolean flash, SampleData data) {
        String key = cacheKey(deviceID, flash);
        byte[] bytes = FBS_SampleDataUtils.serializeSampleData(data);
        VivaLINKMMKV.defaultMMKV().encode(key, bytes);
    }

    public static SampleData loadCache(String deviceID, boolean flash) {
        String key = cacheKey(deviceID, flash);
        // An empty default array is used, so a missing key and stored empty bytes both yield null.
        byte[] bytes = VivaLINKMMKV.defaultMMKV().decodeBytes(key, new byte[]{});
        if (bytes != null && bytes.length > 0) {
            return FBS_SampleDataUtils.deserializeSampleData(bytes);
        }
        return null;
    }

    public static void removeCache(String deviceID, boolean flash) {
        String key = cacheKey(deviceID, flash);
        VivaLINKMMKV.defaultMMKV().remove(key);
    }

    public final boolean isAnimalHrAlgoEnabled() {
        return DeviceSetup.getInstance().isAnimalHrAlgoEnable(device);
    }

    @Override
    public void setProfile(Profile profile) {
        // Delegates to applyProfile, which stores the profile and updates the ETE parameters.
        applyProfile(profile);
    }
}
