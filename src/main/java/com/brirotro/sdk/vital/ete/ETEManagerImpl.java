/*
 * Buffers RR-interval and acceleration batches and feeds them one sample at a time into the ETE
 * engine. Two millisecond clocks decide when a buffered RRI is attached to a motion sample.
 * analyzerData(SampleData) validates and scales a batch, tracks recent RRI arrays for the 5 s
 * insertion, and calls the lower-level analyzerData. That method ends with checkETEResult, which
 * polls the engine once per 5-second slot, merges per-account extremes into ETESP and notifies the
 * listener. applyParameters clamps body parameters and merges them with those stored values. Both
 * preference methods read the stored parameter's account id, so setETEParameters has to run before
 * results are checked with a listener registered.
 */
package com.brirotro.sdk.vital.ete;

import com.brirotro.sdk.model.Motion;
import android.text.TextUtils;

import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import fi.lorvonix.ete.ETE;
import fi.lorvonix.ete.ETEresults;
import fi.lorvonix.ete.FBTinput;
import fi.lorvonix.ete.FBTvars;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ETEManagerImpl implements ETEOperation {
    public static final String TAG = "ETEManagerImpl";

    public static final boolean DEBUG_ENABLED = false;
    public static final boolean TRACE_ENABLED = false;
    /**
     * Number of RRI arrays kept in rriHistory before the zero-sum check can apply.
     */
    public static final int MAX_RRI_HISTORY = 5;

    /**
     * Engine that takes samples through AnalyzerStruct, parameters through SetParameters and
     * reports through GetResult; 1 is treated as success throughout.
     */
    public ETE ete;

    public ETEDataReceiveListener listener;
    /**
     * RRI clock: advances by each RRI taken from the head of rriBuffer and by 5000 for each
     * inserted RRI. Divided by 5000, it also gives the result slot.
     */
    public long sampleTimeMs;
    /**
     * Motion clock: advances by one sample period per fed acceleration sample and is compared with
     * sampleTimeMs to decide when an RRI is attached.
     */
    public long motionTimeMs;
    public ETEParameter parameter;
    // Index of the last 5-second slot for which results were checked
    public long lastCheckSlot;
    public int eventCount;
    /**
     * Positive RRIs still waiting to be paired; the head is the next one matched.
     */
    public List<Integer> rriBuffer;
    /**
     * Scaled motion samples not yet fed to the engine.
     */
    public List<Motion> motionBuffer;
    // Most recent RRI arrays, at most MAX_RRI_HISTORY of them
    public List<int[]> rriHistory;
    /**
     * Seconds covered by one batch, used to size the motion sample period. The first lead-on batch
     * sets it to 1, and reset restores 1.01.
     */
    public float lastIntervalSec = 1.01f;
    /**
     * Time of the last accepted lead-on batch; 0 means none yet and triggers first-batch handling.
     */
    public long lastTimeStamp;
    public Device device;
    public Boolean flash;

    public ETEManagerImpl() {
        ete = new ETE();
        this.sampleTimeMs = 0;
        this.motionTimeMs = 0;
        this.lastCheckSlot = 0;
        this.eventCount = 0;
        // Buffers start as copy-on-write lists; reset replaces them, with plain ArrayLists, only
        // if they are null.
        this.rriBuffer = new CopyOnWriteArrayList<>();
        this.motionBuffer = new CopyOnWriteArrayList<>();
        this.rriHistory = new CopyOnWriteArrayList<>();
    }

    public ETEManagerImpl(Device device, Boolean flash){
        this();
        this.device = device;
        this.flash = flash;
    }

    /**
     * Leads-off batches feed zeros; leads-on batches are buffered and paired. Returns 1 after
     * checking results, 0 for a stale batch, or the first engine code other than 1, in which case
     * the result check is skipped.
     */
    public int analyzerData(long time, int[] rriList, Motion[] accList, boolean leadOn, boolean flash) {
        FBTinput fbTinput = new FBTinput();
        // Fs is the batch size times 65536, so each sample spans 65536000/Fs = 1000/n ms: 25
        // samples give 40 ms. On the leads-on path this span is scaled by seconds.
        fbTinput.Fs = accList.length * 65536;
        // With leads off, each sample is fed with zero RRI and zero acceleration and both clocks
        // move by the same step, so their gap is kept; lastTimeStamp is untouched.
        if (!leadOn) {
            for (int i = 0; i < accList.length; i++) {
                fbTinput.rri = 0;
                fbTinput.acc[0] = 0;
                fbTinput.acc[1] = 0;
                fbTinput.acc[2] = 0;
                //increase sample time
                sampleTimeMs += (65536000 / fbTinput.Fs);
                motionTimeMs += (65536000 / fbTinput.Fs);
                int ret = ete.AnalyzerStruct(fbTinput);
                if (ret != 1) {
                    return ret;
                }
            }
        } else {
            // Duplicate or out-of-order batches are dropped before anything is buffered.
            if (time <= lastTimeStamp) {
                return 0;
            }
            // Non-positive RRIs are discarded; a batch with no valid RRI still buffers its motion.
            for (int a : rriList) {
                if (a > 0) {
                    rriBuffer.add(a);
                }
            }
            motionBuffer.addAll(Arrays.asList(accList));
            float seconds = lastIntervalSec;
            if (lastTimeStamp == 0) {
                seconds = 1f;//first time.
                lastIntervalSec = 1f;
                lastTimeStamp = time;
            } else {
                // For example, 980 ms after the last batch gives 0.98 s, which is remembered,
                // while 1500 ms reuses the remembered value.
                long interval = time - lastTimeStamp;
                if (interval > 1060) {
                    // intervals longer than 1060 ms reuse the last interval
                    seconds = lastIntervalSec;
                } else {
                    seconds = interval / (float) 1000;
                    lastIntervalSec = seconds;
                }
                lastTimeStamp = time;
            }
            // feed paired motion/RRI samples into the analyzer
            while (rriBuffer.size() > 0 && motionBuffer.size() > 0) {
                if (motionTimeMs - sampleTimeMs > 5000) {
                    // motion time is ahead: insert a 5 s RRI
                    sampleTimeMs += 5000;
                    rriBuffer.add(5000);
                }
                // Trace with both clocks at 0, head RRI 800 and 25 samples at 40 ms: sampleTimeMs
                // becomes 800, samples 1–19 go in with rri 0 as motion reaches 760, and sample 20
                // brings motion to 800 and carries the 800.
                sampleTimeMs += rriBuffer.get(0);
                while (motionTimeMs < sampleTimeMs && rriBuffer.size() > 0) {
                    if (motionBuffer.size() == 0) {
                        //restore
                        sampleTimeMs -= rriBuffer.get(0);
                        break;
                    }
                    // A null entry is consumed without advancing the motion clock.
                    Motion motion = motionBuffer.remove(0);
                    if (motion == null) {
                        continue;
                    }
                    fbTinput.acc[0] = motion.getX();
                    fbTinput.acc[1] = motion.getY();
                    fbTinput.acc[2] = motion.getZ();
                    // Per-sample period is 1000·seconds/n ms: at 0.98 s and 25 samples it is 39.2.
                    // The compound add to a long drops the fraction, so the clock advances by 39.
                    float div = (65536f * 1000f * seconds / fbTinput.Fs);
                    motionTimeMs += div;
                    if (motionTimeMs >= sampleTimeMs) {
                        // The motion clock has reached the RRI clock, so this sample carries the
                        // head RRI.
                        fbTinput.rri = rriBuffer.remove(0);
                    } else if (motionBuffer.size() == 0 && rriBuffer.size() >= 4) {
                        // no motion left while RRI values pile up: take one RRI anyway
                        fbTinput.rri = rriBuffer.remove(0);
                    } else {
                        // Samples between beats go in with rri 0.
                        fbTinput.rri = 0;
                    }
                    int ret = ete.AnalyzerStruct(fbTinput);
                    if (ret != 1) {
                        return ret;
                    }
                }
            }

        }
        // Reached only when every AnalyzerStruct call returned 1, or after a batch that fed
        // nothing.
        checkETEResult(flash, time);

        return 1;
    }

    /**
     * Stores the parameter first because loadPrefsIntoVars reads this field, not the argument;
     * applies it with resetMode 0.
     */
    @Override
    public int setETEParameters(ETEParameter parameter) {
        this.parameter = parameter;
        return applyParameters(parameter,0);
    }

    /**
     * Clears the buffers, history, slot, timestamp and interval, then reapplies the stored
     * parameters so stored extremes are reloaded. sampleTimeMs and motionTimeMs keep their values.
     */
    @Override
    public void reset() {
        if (rriBuffer != null) {
            rriBuffer.clear();
        } else {
            rriBuffer = new ArrayList<>();
        }
        rriHistory.clear();
        if (motionBuffer != null) {
            motionBuffer.clear();
        } else {
            motionBuffer = new ArrayList<>();
        }

        lastCheckSlot = 0;
        lastIntervalSec = 1.01f;
        lastTimeStamp = 0;
        eventCount = 0;
        if (parameter != null) {
            setETEParameters(parameter);
        }
    }

    @Override
    public void registerETEDataReceiveListener(ETEDataReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void unregisterETEDataReceiveListener() {
        this.listener = null;
    }

    /**
     * Clamps age to 8–110, height to 100–250 and weight to 35–250, and derives maxHr = 220 − age,
     * so age 5 becomes 8 and gives 212. Stored per-account values then override these, maxHr
     * included. Needs a non-null argument and this.parameter.
     */
    public final int applyParameters(ETEParameter parameter,int resetMode) {
        FBTvars tPar = new FBTvars();
        tPar.AC = 50;

        tPar.gender = parameter.gender;
        if (parameter.age < 8) {
            tPar.age = 8;
        } else if (parameter.age > 110) {
            tPar.age = 110;
        } else {
            tPar.age = parameter.age;
        }
        if (parameter.height < 100) {
            tPar.height = 100;
        } else if (parameter.height > 250) {
            tPar.height = 250;
        } else {
            tPar.height = parameter.height;
        }
        if (parameter.weight < 35) {
            tPar.weight = 35;
        } else if (parameter.weight > 250) {
            tPar.weight = 250;
        } else {
            tPar.weight = parameter.weight;
        }
        tPar.maxHr = 220 - tPar.age;

        loadPrefsIntoVars(tPar);
        LogUtils.d(TAG, LogCommon.getPrefix(device) + ", setETEParameters = " + GSON.toJson(tPar), new Object[0]);
        return ete.SetParameters(tPar, resetMode);
    }

    /**
     * For example, sampleTimeMs 12300 gives slot 2. Only the first call in a new slot queries the
     * engine. lastCheckSlot is updated even when GetResult fails or no listener is set, so that
     * slot is not retried, and results reach the preferences only when a listener exists.
     */
    public void checkETEResult(boolean flash, long time) {
        // results are checked once per 5-second slot
        long slot = sampleTimeMs / (5 * 1000);
        if (slot != lastCheckSlot) {
            ETEresults results = new ETEresults();
            if (ete.GetResult(results) == 1 && listener != null) {
                saveResultToPrefs(results);
                new ETEResult(results, time);
                listener.onETEResultUpdated(new ETEResult(results,time));
            }
            lastCheckSlot = slot;
        }

    }

    /**
     * Polls the engine directly, without the slot logic; null unless GetResult returns 1.
     */
    public ETEresults getETEResultSync() {
        ETEresults results = new ETEresults();
        int code = ete.GetResult(results);
        return code == 1 ? results : null;
    }

    @Override
    public String getETEVersion() {
        return ete.ETEVersion();
    }

    /**
     * Merges a result into the stored per-account extremes. Each value is read with default 0, and
     * a non-Integer read becomes −1, or 0 for MET. A value is written only when it is in range and
     * better than the stored one: with a stored minimum of 55, a result of 52 is written, 58 is
     * ignored and 25 is out of range. Needs this.parameter set.
     */
    public final void saveResultToPrefs(ETEresults results) {
        if (results == null) return;
        if (parameter.accountId == null || TextUtils.isEmpty(parameter.accountId)) return;

        // minHr
        Object objectMinHr = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_MIN_HR, 0);
        int minHr = -1; // invalid value
        if (objectMinHr instanceof Integer) {
            minHr = (Integer) objectMinHr;
        }

        // maximalHr
        Object objectMaxHr = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_maximalHr, 0);
        int maxHr = -1; // invalid value
        if (objectMaxHr instanceof Integer) {
            maxHr = (Integer) objectMaxHr;
        }

        // maximalMET
        Object objectMaximalMET = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_maximalMET, 0);
        int maximalMET = 0;
        if (objectMaximalMET instanceof Integer) {
            maximalMET = (Integer) objectMaximalMET;
        }

        // objectMaxSleepQualityIndex
        Object objectMaxSleepQualityIndex = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_maxSleepQualityIndex, 0);
        int maxSleepQualityIndex = -1; // invalid value
        if (objectMaxSleepQualityIndex instanceof Integer) {
            maxSleepQualityIndex = (Integer) objectMaxSleepQualityIndex;
        }

        // ETEminimalHr
        if (results.ETEminimalHr >= 30 && results.ETEminimalHr <= 80 && (minHr <= 0 || results.ETEminimalHr < minHr)) {
            ETESP.getInstance().put(parameter.accountId + ETESP.ETE_SP_MIN_HR, Integer.valueOf(results.ETEminimalHr));
        }

        // ETEmaximalHr
        if (results.ETEmaximalHr >= 100 && results.ETEmaximalHr <= 240 && (maxHr == -1 || results.ETEmaximalHr > maxHr)) {
            ETESP.getInstance().put(parameter.accountId + ETESP.ETE_SP_maximalHr, Integer.valueOf(results.ETEmaximalHr));
        }

        // ETEmaximalMET
        if (results.ETEmaximalMET != 0 && (results.ETEmaximalMET > maximalMET)) {
            ETESP.getInstance().put(parameter.accountId + ETESP.ETE_SP_maximalMET, Integer.valueOf(results.ETEmaximalMET));
        }

        // ETEmeanMAD
        if (results.ETEmeanMAD != 0) {
            // meanMAD is overwritten by any nonzero result rather than kept as an extreme.
            ETESP.getInstance().put(parameter.accountId + ETESP.ETE_SP_meanMAD, Integer.valueOf(results.ETEmeanMAD));
        }

        // ETEmaxSleepQualityIndex
        if (results.ETEmaxSleepQualityIndex >= 0 && results.ETEmaxSleepQualityIndex <= 100 && (results.ETEmaxSleepQualityIndex > maxSleepQualityIndex)) {
            ETESP.getInstance().put(parameter.accountId + ETESP.ETE_SP_maxSleepQualityIndex, Integer.valueOf(results.ETEmaxSleepQualityIndex));
        }
    }

    /**
     * Copies each stored value that comes back as an Integer into the vars, so a stored max HR
     * replaces the age formula. Returns without change when the vars are null or the account id is
     * null or empty.
     */
    public final void loadPrefsIntoVars(FBTvars fbTvars) {
        if (fbTvars == null) return;
        if (parameter.accountId == null || TextUtils.isEmpty(parameter.accountId)) return;

        // min hr
        Object objectMinHr = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_MIN_HR, 0);
        if (objectMinHr instanceof Integer) {
            fbTvars.minHr = (Integer) objectMinHr;
        }

        // max hr
        Object objectMaxHr = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_maximalHr, 0);
        if (objectMaxHr instanceof Integer) {
            fbTvars.maxHr = (Integer) objectMaxHr;
        }

        // max MET
        Object objectMaximalMET = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_maximalMET, 0);
        if (objectMaximalMET instanceof Integer) {
            fbTvars.maxMET = (Integer) objectMaximalMET;
        }

        // mean MAD
        Object objectMeanMAD = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_meanMAD, 0);
        if (objectMeanMAD instanceof Integer) {
            fbTvars.meanMAD = (Integer) objectMeanMAD;
        }

        // max sleep quality
        Object objectMaxSleepQualityIndex = ETESP.getInstance().get(parameter.accountId + ETESP.ETE_SP_maxSleepQualityIndex, 0);
        if (objectMaxSleepQualityIndex instanceof Integer) {
            fbTvars.maxSleepQuality = (Integer) objectMaxSleepQualityIndex;
        }
    }

    /**
     * Returns 0 without touching state when acc is empty or any of the other five entries is
     * missing. Otherwise it scales acc by accAccuracy/1024 with rounding, records a copy of rri in
     * the history, and forwards to the lower-level analyzerData.
     */
    @Override
    public int analyzerData(SampleData data) {
        com.brirotro.sdk.model.Motion[] acc = (com.brirotro.sdk.model.Motion[]) data.getData(DataType.DataKey.acc);
        int[] rri = (int[]) data.getData(DataType.DataKey.rri);
        Integer accAccuracy = (Integer) data.getData(DataType.DataKey.accAccuracy);
        Boolean leadOn = (Boolean) data.getData(DataType.DataKey.leadOn);
        Long time = (Long) data.getData(DataType.DataKey.time);
        Boolean flash = (Boolean) data.getData(DataType.DataKey.flash);
        if (ListUtils.isEmpty(acc)
                || rri == null
                || accAccuracy == null
                || leadOn == null
                || time == null
                || flash == null) {
            return 0;
        }
        Motion[] newAccList = new Motion[acc.length];
        float dataRate = accAccuracy / 1024f;
        for (int i = 0; i < acc.length; i++) {
            float newX = acc[i].getX() / dataRate;
            float newY = acc[i].getY() / dataRate;
            float newZ = acc[i].getZ() / dataRate;
            newAccList[i] = new Motion(Math.round(newX), Math.round(newY), Math.round(newZ));
        }

        // Add deep copy of rri[]
        int[] rriCopy = new int[rri.length];
        for (int i = 0; i < rriCopy.length; i++) {
            rriCopy[i] = rri[i];
        }
        rriHistory.add(rriCopy);

        // Keep max 5 array items in queue
        while (rriHistory.size() > MAX_RRI_HISTORY) {
            rriHistory.remove(0);
        }
        // If the first values of the last five RRI arrays sum to 0, insert a 5 s RRI.
        if (rriHistory.size() == MAX_RRI_HISTORY
                && sumFirstValues(rriHistory) == 0) {
            // Example: when the five most recent batches all have 0 or nothing as their first RRI,
            // the fifth is sent with 5000 first. An empty batch gets a one-element array to hold
            // it, and the history is cleared so the count starts again.
            if (rriCopy.length == 0) {
                rriCopy = new int[1];
            }
            rriCopy[0] = 5000;
            rriHistory.clear();
        }
        return analyzerData(time, rriCopy, newAccList, leadOn, flash);
    }

    /**
     * Adds index 0 of each array: {0, 812}, {}, {0}, null and {0} sum to 0.
     */
    public final int sumFirstValues(List<int[]> arrayList) {
        int sum = 0;
        // Go through array
        for (int i = 0; i < arrayList.size(); i++) {
            // Null and empty arrays are skipped and contribute nothing to the sum.
            if (arrayList.get(i) != null && arrayList.get(i).length > 0) {
                // Add first index value to sum
                sum += arrayList.get(i)[0];
            }
        }
        return sum;
    }

    /**
     * Holder that bundles one call's analyzer inputs with an instance id and a millisecond value;
     * the constructor only assigns, keeping the arrays by reference.
     */
    public static class FBInputData {
        public long instanceId;
        public boolean flash;
        public long time;
        public int[] rriList;
        public Motion[] accList;
        public boolean leadOn;
        public long lastMill;

        public FBInputData(long instanceId, boolean flash, long time, int[] rriList, Motion[] accList, boolean leadOn, long lastMill) {
            this.instanceId = instanceId;
            this.flash = flash;
            this.time = time;
            this.rriList = rriList;
            this.accList = accList;
            this.leadOn = leadOn;
            this.lastMill = lastMill;
        }
    }

    /**
     * Holder that pairs an ETEResult with a flash flag and an instance id.
     */
    public static class FBOutData {
        public boolean flash;
        public ETEResult eteResult;
        public long instanceId;

        public FBOutData(long instanceId, boolean flash, ETEResult eteResult) {
            this.flash = flash;
            this.instanceId = instanceId;
            this.eteResult = eteResult;
        }
    }
}
