/*
 * Runs each qualifying sample through an ETEManager and attaches the latest ETE result the manager
 * reported to that sample. The manager's listener stores each result in latestResult. analyze
 * takes it out under the same lock, writes it under the EEAlgo key and clears it, so a result is
 * attached to one sample at most. For VVBP samples whose protocol is not 0x43, the corrected heart
 * rate also replaces hr. User parameters start from fixed values in the constructor and are
 * replaced through applyProfile or the ProfileListener callback setProfile.
 */
package com.brirotro.sdk.algo2;

import android.util.Log;

import com.brirotro.sdk.device.vv330.config.DeviceSetup;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.interceptor.ProfileListener;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.vital.ete.ETEDataReceiveListener;
import com.brirotro.sdk.vital.ete.ETEManager;
import com.brirotro.sdk.vital.ete.ETEParameter;
import com.brirotro.sdk.vital.ete.ETEResult;

/**
 * ETE 算法拦截器
 */
public class EteInterceptor extends AbstractSampleInterceptor implements ProfileListener {

    /**
     * Created in the constructor with the same device and flash flag; analyze passes it each
     * sample it receives.
     */
    public ETEManager eteManager;
    /**
     * Most recent result from the manager that is not yet attached to a sample; analyze sets it
     * back to null once it has consumed it.
     */
    public volatile ETEResult latestResult;

    public EteInterceptor(final Device mDevice, boolean isFlash) {
        super(mDevice, isFlash);

        eteManager = new ETEManager(mDevice, isFlash);
        eteManager.registerETEDataReceiveListener(new ETEDataReceiveListener() {
            @Override
            public void onETEResultUpdated(ETEResult result) {
                // Locks the interceptor itself, the same monitor analyze holds while reading and
                // clearing the field, so a result arriving while analyze consumes the previous one
                // is stored after the clear instead of being lost.
                synchronized (EteInterceptor.this) {
                    latestResult = result;
                }
            }
        });


        // Gives the manager parameters (account id default, age 30, male, height 180, weight 75)
        // before any profile arrives; a failure here is only logged.
        configureEte("default", 30, Profile.Gender.M, 180, 75);

        // init tag
        tag = "FBInterceptor";
    }


    /**
     * Builds an ETEParameter from the arguments, hands it to the manager and returns the manager's
     * status. Any value other than 1 is logged as a failure but still returned. Any gender other
     * than F, including null, is sent as 2.
     */
    public final int configureEte(String userId, int age, Profile.Gender gender, int height, int weight) {


        ETEParameter eteParameter = new ETEParameter();
        eteParameter.age = age;
        // 1 = female, 2 = male
        eteParameter.gender = (gender == Profile.Gender.F) ? 1 : 2;
        eteParameter.height = height;
        eteParameter.weight = weight;
        eteParameter.accountId = userId;
        int result = eteManager.setETEParameters(eteParameter);
        if (result != 1) {
            logE(tag, "setETEParameters failed");
        }
        return result;
    }


    /**
     * Rejects samples that lack a positive time, have fewer than 10 acceleration entries or have
     * no RR intervals, and samples from devices for which DeviceSetup has ETE results disabled;
     * only then does the base check decide. A missing leadOn flag is filled in as true on the
     * sample itself, so this check changes its input.
     */
    @Override
    public boolean canProcess(SampleData channelData) {
        Long time = channelData.getData(DataType.DataKey.time);
        Motion[] acc = channelData.getData(DataType.DataKey.acc);
        int[] rri = channelData.getData(DataType.DataKey.rri);
        Boolean leadOn = channelData.getData(DataType.DataKey.leadOn);

        if (time == null || time <= 0) {
            logI(tag, "data has no time field, skip RR algo.");
            return false;
        }
        if (acc == null || acc.length <= 0) {
            logW(tag, "data has no acc data, skip algo.");
            return false;
        }
        // Arrays of 1 to 9 entries are rejected without a log entry.
        if (acc.length < 10) {
            return false;
        }
        if (rri == null || rri.length <= 0) {
            logW(tag, "data has no rri data, skip algo.");
            return false;
        }

        if (leadOn == null) {
            channelData.putData(DataType.DataKey.leadOn, true);
            logW(tag, "data has no leadOn field, use default false.");
        }

        if (!DeviceSetup.getInstance().isEteResultEnable(device)) {
            return false;
        }
        return super.canProcess(channelData);
    }

    /**
     * Stores the profile and pushes its fields to the manager, returning that status. A null
     * profile returns 0 and leaves the earlier ETE parameters in place.
     */
    public int applyProfile(Profile profile) {
        this.profile = profile;
        if (profile == null) {
            return 0;
        } else {
            return configureEte(profile.id, profile.age, profile.gender, profile.height, profile.weight);
        }
    }

    public Profile profile;


    @Override
    public void setProfile(Profile profile) {
        applyProfile(profile);
    }

    /**
     * Feeds the sample to the manager first, then consumes whatever result is pending at that
     * point. Any exception is logged with the device prefix and sample time, and the sample is
     * returned either way.
     */
    @Override
    public SampleData analyze(SampleData samples) {
        try {
            eteManager.analyzerData(samples);
            synchronized (this) {
                if (latestResult != null) {
                    // if device is vvbp, then use etecorrectedHR to update HR
                    if (samples.deviceModel == DeviceModel.VVBP) {
                        // if device is vvbp and device protocol is 0x43, then do not update HR
                        if (!"0x43".equalsIgnoreCase((String) samples.getData(DataType.DataKey.protocol))) {
                            samples.putData(DataType.DataKey.hr, latestResult.ETEcorrectedHr);
                        }
                    }

                    samples.putData(DataType.DataKey.EEAlgo, latestResult);
                    // Clearing keeps the same result from being attached to the next sample when
                    // the manager has produced nothing new.
                    latestResult = null;
                }
            }

        } catch (Exception e) {
            logE(tag, LogCommon.getPrefix(device) + ", time = " + samples.getTime() + "\n" + Log.getStackTraceString(e));
        }

        return samples;
    }

}
