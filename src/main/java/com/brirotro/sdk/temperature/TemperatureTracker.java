/*
 * Tracks one patch's temperature readings. Each raw value plus a compensation offset gives the
 * corrected temperature. A run of rising readings marks the patch as on body and starts a fresh
 * SmoothingWindow, and helper methods derive stability, low-temperature alerts and a display value
 * pulled toward a prediction. Many checks compare a new reading with rawTemperature as the
 * previous one, so callers store each reading there after processing it. saveState and loadState
 * use keys made of the device id plus a fixed suffix, and reset ends the on-body session but keeps
 * the readings, the compensation and the ambient minimum.
 */
package com.brirotro.sdk.temperature;

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireaderimpl.CommonFunction;

import java.util.Random;

public class TemperatureTracker {
    // State variables
    public float rawTemperature;
    public float correctedTemperature;
    public VDIType.TEMPERATURE_STATUS temperatureStatus;
    /**
     * Mean of the samples summed in sumPredict over numPredict; saveState does not persist it,
     * although it persists the sum and the count.
     */
    public float averageTemperature = 0;
    public float sumPredict = 0;
    public int numPredict = 0;
    public long startOnBodyTime;
    public SmoothingWindow predictor;
    public boolean doNotUseAlgorithm = false;
    public boolean firstStablePeriodEntered = false;
    public boolean shortOffbody = false;
    public long patchShortOnBodyTime = 0;
    public long alreadyStableTime;
    public long stableStartTime = 0; // for recording temperature in 180 seconds
    public boolean temperatureStable = false;
    public float stableStartValue = 0; // temperature value at stable start time
    public boolean alreadyStabled = false; // 180 seconds not changed yet
    public float algorithmStartValue = 30;
    /**
     * Lowest corrected reading seen so far; 0 means none yet, and reset leaves it in place.
     */
    public float ambientTemperature = 0;
    /**
     * Number of consecutive readings higher than the previous one; reaching 4 switches the tracker
     * to on body.
     */
    public int continuousIncreasedCount = 0;
    public float predictionDisplay = 0;
    public boolean onBody = false;
    public boolean abnormal = false;
    /**
     * Offset added to each raw reading to form the corrected value; e.g. raw 36.5 becomes 36.78.
     */
    public float compensation = 0.28f; // initial compensation
    public long latestUpdateTime = 0;
    public boolean protection = false;

    public float getLatestRawTemperature(String uuid) {
        return CommonFunction.getFloatPreferenceValue(uuid + "mlatestRAWTemperature", rawTemperature);
    }

    public long getLatestUpdateTime(String uuid) {
        return CommonFunction.getLongPreferenceValue(uuid + "mlatestUpdateTime", latestUpdateTime);
    }

    /**
     * Each field goes under deviceId plus its own suffix, and loadState must use the same keys.
     * temperatureStatus and averageTemperature are not written, and the predictor writes its data
     * only when one exists.
     */
    public void saveState(String deviceId) {
        CommonFunction.saveIntPreferenceValue(deviceId + "numPredict", numPredict);
        CommonFunction.saveFloatPreferenceValue(deviceId + "sumPredict", sumPredict);
        CommonFunction.saveBooleanPreferenceValue(deviceId + "doNotUseAlgorithm", doNotUseAlgorithm);
        CommonFunction.saveBooleanPreferenceValue(deviceId + "firstTimeEnterPredictStablePeriod", firstStablePeriodEntered);
        CommonFunction.saveBooleanPreferenceValue(deviceId + "patchShortOffbody", shortOffbody);
        CommonFunction.saveLongPreferenceValue(deviceId + "patchShortOnBodyTime", patchShortOnBodyTime);
        CommonFunction.saveLongPreferenceValue(deviceId + "temperatureAlreadyStableTime", alreadyStableTime);
        CommonFunction.saveLongPreferenceValue(deviceId + "temperatureStableStartTime", stableStartTime);
        CommonFunction.saveBooleanPreferenceValue(deviceId + "temperatureStable", temperatureStable);
        CommonFunction.saveFloatPreferenceValue(deviceId + "temperatureStartValue", stableStartValue);
        CommonFunction.saveBooleanPreferenceValue(deviceId + "temperatureAlreadyStabled", alreadyStabled);
        CommonFunction.saveLongPreferenceValue(deviceId + "timeStartOnBody", startOnBodyTime);
        CommonFunction.saveFloatPreferenceValue(deviceId + "algorithmStartValue", algorithmStartValue);
        CommonFunction.saveFloatPreferenceValue(deviceId + "ambientTemperature", ambientTemperature);
        CommonFunction.saveIntPreferenceValue(deviceId + "numContinuousIncreasedTemperature", continuousIncreasedCount);
        CommonFunction.saveFloatPreferenceValue(deviceId + "temperaturePredictionDisplay", predictionDisplay);
        CommonFunction.saveBooleanPreferenceValue(deviceId + "patchOnbody", onBody);
        CommonFunction.saveBooleanPreferenceValue(deviceId + "mIsTemperatureAbnormal", abnormal);
        CommonFunction.saveFloatPreferenceValue(deviceId + "mCompensation", compensation);
        CommonFunction.saveFloatPreferenceValue(deviceId + "mlatestCorrectedTemperature", correctedTemperature);
        CommonFunction.saveFloatPreferenceValue(deviceId + "mlatestRAWTemperature", rawTemperature);
        CommonFunction.saveLongPreferenceValue(deviceId + "mlatestUpdateTime", latestUpdateTime);
        CommonFunction.saveBooleanPreferenceValue(deviceId + "doProtection", protection);
        if (predictor != null) {
            predictor.save(deviceId);
        }
    }

    public void loadState(String deviceId) {
        numPredict = CommonFunction.getIntPreferenceValue(deviceId + "numPredict", numPredict);
        sumPredict = CommonFunction.getFloatPreferenceValue(deviceId + "sumPredict", sumPredict);
        doNotUseAlgorithm = CommonFunction.getBooleanPreferenceValue(deviceId + "doNotUseAlgorithm", doNotUseAlgorithm);
        firstStablePeriodEntered = CommonFunction.getBooleanPreferenceValue(deviceId + "firstTimeEnterPredictStablePeriod", firstStablePeriodEntered);
        shortOffbody = CommonFunction.getBooleanPreferenceValue(deviceId + "patchShortOffbody", shortOffbody);
        patchShortOnBodyTime = CommonFunction.getLongPreferenceValue(deviceId + "patchShortOnBodyTime", patchShortOnBodyTime);
        alreadyStableTime = CommonFunction.getLongPreferenceValue(deviceId + "temperatureAlreadyStableTime", alreadyStableTime);
        stableStartTime = CommonFunction.getLongPreferenceValue(deviceId + "temperatureStableStartTime", stableStartTime);
        temperatureStable = CommonFunction.getBooleanPreferenceValue(deviceId + "temperatureStable", temperatureStable);
        stableStartValue = CommonFunction.getFloatPreferenceValue(deviceId + "temperatureStartValue", stableStartValue);
        alreadyStabled = CommonFunction.getBooleanPreferenceValue(deviceId + "temperatureAlreadyStabled", alreadyStabled);
        startOnBodyTime = CommonFunction.getLongPreferenceValue(deviceId + "timeStartOnBody", startOnBodyTime);
        algorithmStartValue = CommonFunction.getFloatPreferenceValue(deviceId + "algorithmStartValue", algorithmStartValue);
        ambientTemperature = CommonFunction.getFloatPreferenceValue(deviceId + "ambientTemperature", ambientTemperature);
        continuousIncreasedCount = CommonFunction.getIntPreferenceValue(deviceId + "numContinuousIncreasedTemperature", continuousIncreasedCount);
        predictionDisplay = CommonFunction.getFloatPreferenceValue(deviceId + "temperaturePredictionDisplay", predictionDisplay);
        onBody = CommonFunction.getBooleanPreferenceValue(deviceId + "patchOnbody", onBody);
        abnormal = CommonFunction.getBooleanPreferenceValue(deviceId + "mIsTemperatureAbnormal", abnormal);
        compensation = CommonFunction.getFloatPreferenceValue(deviceId + "mCompensation", compensation);
        correctedTemperature = CommonFunction.getFloatPreferenceValue(deviceId + "mlatestCorrectedTemperature", correctedTemperature);
        rawTemperature = CommonFunction.getFloatPreferenceValue(deviceId + "mlatestRAWTemperature", rawTemperature);
        latestUpdateTime = CommonFunction.getLongPreferenceValue(deviceId + "mlatestUpdateTime", latestUpdateTime);
        protection = CommonFunction.getBooleanPreferenceValue(deviceId + "doProtection", protection);
        // An existing predictor is kept as it is. Only a missing one is created and filled from
        // storage, and only while on body.
        if (predictor == null && onBody) {
            predictor = new SmoothingWindow();
            predictor.load(deviceId);
        }
    }

    /**
     * Because 0 means unset, the first call seeds the minimum. E.g. with compensation 0.28, raw
     * 25.0 gives 25.28, a later 24.5 lowers it to 24.78, and a later 30.0 leaves it unchanged.
     */
    public void updateAmbientTemperature(float rawTemperature) {
        if (this.ambientTemperature == 0) {
            this.ambientTemperature = rawTemperature + compensation;
        }
        float correctTemperature = rawTemperature + compensation;
        if (correctTemperature < this.ambientTemperature) {
            this.ambientTemperature = correctTemperature;
        }
    }

    public void setCompensation(float value) {
        this.compensation = value;
    }

    public void setLatestUpdateTime(long value) {
        this.latestUpdateTime = value;
    }

    public float getCorrectedTemperature() {
        return correctedTemperature;
    }

    public VDIType.TEMPERATURE_STATUS getTemperatureStatus() {
        return temperatureStatus;
    }

    public float getCompensation() {
        return this.compensation;
    }


    /**
     * Same rising-run detection as updateStatus, after which correctedTemperature is set to the
     * raw value plus compensation.
     */
    public void updateStatusAndCorrect(float value, long timestamp) {
        if (value > rawTemperature) {
            continuousIncreasedCount += 1;
        } else {
            continuousIncreasedCount = 0;
        }
        if (continuousIncreasedCount == 1) {
            this.startOnBodyTime = timestamp;
        }
        if (continuousIncreasedCount == 4) {
            predictor = null;
            predictor = new SmoothingWindow();
            onBody = true;
        }
        if (onBody) {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        } else {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        }
        computeCorrected(value);
    }

    public void computeCorrected(float rawValue) {
        correctedTemperature = rawValue + compensation;
    }

    /**
     * The first rise stamps startOnBodyTime, even when already on body. The fourth rise in a row
     * replaces the predictor with an empty one and sets onBody. A reading equal to or below the
     * previous one restarts the count, so a later run of four creates another predictor.
     */
    public void updateStatus(float rawValue, long timestamp) {
        if (rawValue > rawTemperature) {
            continuousIncreasedCount += 1;
        } else {
            continuousIncreasedCount = 0;
        }
        if (continuousIncreasedCount == 1) {
            this.startOnBodyTime = timestamp;
        }
        if (continuousIncreasedCount == 4) {
            predictor = null;
            predictor = new SmoothingWindow();
            onBody = true;
        }
        if (onBody) {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        } else {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        }
    }

    /**
     * nextFloat is in [0, 1); dividing by 10 and subtracting 0.05 gives an offset in [-0.05,
     * 0.05).
     */
    public float generateNoise() {
        float factor = new Random().nextFloat() / 10;
        return (factor - 0.05f);
    }

    /**
     * Raises the corrected value to the prediction plus 0.15 only while the smoothing window is
     * active; e.g. corrected 36.5 and prediction 36.6 give 36.75. Otherwise maxTemp stays 0 and
     * the corrected value is returned.
     */
    public float getMaxCorrectedTemperature(float rawTemperature) {
        float maxTemp = 0;
        float finalTemperature = getCorrectedTemperature();
        if(isStablePeriod()){
            maxTemp = (float) (getPredictedTemperature(rawTemperature) + 0.15);
        }

        if (maxTemp > finalTemperature) {
            finalTemperature = maxTemp;
        }

        return finalTemperature;
    }

    /**
     * A value outside range of the previous raw reading ends stability. An in-range value starts
     * it only when it equals the previous one exactly, and that records the start time and value.
     * While stable, drifting beyond range of the start value ends it.
     */
    public void checkStability(float value, long timestamp, float range, int duration) {
        if (value < (rawTemperature - range) || value > (rawTemperature + range)) {
            temperatureStable = false;
        } else { // valid value
            if (!temperatureStable) {
                if (value == rawTemperature) {
                    temperatureStable = true;
                    stableStartTime = timestamp;
                    stableStartValue = value;
                }
            } else { // value already stable
                if ((value > stableStartValue + range)
                        || (value < stableStartValue - range)) {
                    temperatureStable = false;
                }
            }
        }

        // Stability must last more than duration whole seconds. With 180, a run started at t
        // latches at t + 181000 ms but not at t + 180999 ms. The latch and its time are set once
        // and stay until reset.
        if (temperatureStable && (((timestamp - stableStartTime) / 1000) > duration)) {
            if (!alreadyStabled) {
                alreadyStabled = true;
                alreadyStableTime = timestamp;
            }
        }
    }

    public long getLatestUpdateTime() {
        return latestUpdateTime;
    }

    /**
     * Values below 35.9 become a random 35.9 to 36.0. Values up to 36.45 are raised by a step that
     * shrinks as the value grows: 36.0 becomes 36.25, 36.2 becomes 36.4 and 36.4 becomes 36.5. Any
     * raised value sets protection; values above 36.45 pass through unchanged.
     */
    public float roundTemperature(float tmp) {
        float tempDisplay = tmp;
        if (tmp < 35.9) {
            tempDisplay = generateStartTemperature();
        }

        if (tempDisplay <= 36.45) {
            if (tempDisplay <= 36.15) {
                tempDisplay = (float) (tempDisplay + 0.25);
            } else if (tempDisplay <= 36.25) {
                tempDisplay = (float) (tempDisplay + 0.2);
            } else if (tempDisplay <= 36.35) {
                tempDisplay = (float) (tempDisplay + 0.15);
            } else if (tempDisplay <= 36.45) {
                tempDisplay = (float) (tempDisplay + 0.1);
            }
            protection = true;
        }
        return tempDisplay;
    }

    /**
     * Integer division makes 899 s minute 14, which is skipped, and 900 s minute 15. The predictor
     * receives the current correctedTemperature field, so calling this after the correction step
     * passes the value for this reading.
     */
    public void updatePredictor(float temperature, long secondsFromOnBody) {
        int minFromOnBody = (int) (secondsFromOnBody / 60);
        if (minFromOnBody >= 15) {
            predictor.addReading(correctedTemperature, minFromOnBody, temperature);
        }
    }

    /**
     * An alert is reported at most once until a reading above 36.2 clears the flag. Elapsed time
     * is wall-clock milliseconds minus startOnBodyTime. After 180 s, NORMAL status with a reading
     * below 35 reports LOW_TEMPERATURE. Otherwise, from 480 s up to 780 s, a previous raw reading
     * of at most 33.0 and a reading of at most 36.2 report LOW_TEMPERATURE_WARMUP.
     */
    public void checkAbnormalTemperature(String deviceId, float temperature,
                                         final VDICommonBleListener listener) {
        if (!onBody) {
            return;
        }
        if (temperature > 36.2) {
            abnormal = false;
        }
        long diffLong = System.currentTimeMillis() - startOnBodyTime;
        long diff = diffLong / 1000;
        if (diff > 180) {
            if (temperatureStatus == VDIType.TEMPERATURE_STATUS.NORMAL
                    && temperature < 35
                    && (!abnormal)) {
                abnormal = true;
                if (listener != null) {
                    listener.onTemperatureAbnormalStatusUpdate(deviceId,
                            VDIType.ABNORMAL_TEMPERATURE_STATUS.LOW_TEMPERATURE);
                }
            } else if (diff >= 480 && diff < 780
                    && rawTemperature <= 33.0
                    && temperature <= 36.2
                    && (!abnormal)) {
                abnormal = true;
                if (listener != null) {
                    listener.onTemperatureAbnormalStatusUpdate(deviceId,
                            VDIType.ABNORMAL_TEMPERATURE_STATUS.LOW_TEMPERATURE_WARMUP);
                }
            }
        }
    }

    public void updateCorrectedByPrediction(float rawValue, long timeStamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        // Only on the first call of a session, predictionDisplay is lifted to at least the current
        // corrected reading.
        if (!firstStablePeriodEntered) {
            firstStablePeriodEntered = true;
            float cur = rawValue + compensation;

            if (cur >= predictionDisplay) {
                predictionDisplay = cur;
            }
        }

        // Within 0.3 of the prediction, the value snaps to it plus noise. When the value is more
        // than 0.3 below, it moves half the gap, e.g. 36.0 toward 37.0 gives 36.5. When it is more
        // than 0.3 above, it snaps only if the prediction is at least the current reading.
        if ((correctedTemperature - 0.3) <= predictionDisplay
                && predictionDisplay <= (correctedTemperature + 0.3)) {
            correctedTemperature = predictionDisplay + generateNoise();
        } else {
            if ((correctedTemperature + 0.3) < predictionDisplay) {
                correctedTemperature = correctedTemperature
                        + (predictionDisplay - correctedTemperature) * 0.5f;
            } else if (predictionDisplay >= (rawValue + compensation)) {
                correctedTemperature = predictionDisplay + generateNoise();
            }
        }

        // A current reading above the prediction wins last, e.g. raw 36.5 plus 0.28 gives 36.78
        // over a prediction of 36.6.
        if ((rawValue + compensation) > predictionDisplay) {
            correctedTemperature = rawValue + compensation;
        }
    }

    public float getPredictedTemperature(float currentTemperature) {
        if (predictor == null) {
            return 0;
        }
        return predictor.averageForTemperature(currentTemperature);
    }

    public float generateStartTemperature() {
        float factor = new Random().nextFloat() / 10;
        return (factor + 35.9f);
    }

    /**
     * Clears flags, counters, prediction values and the predictor. Readings, compensation,
     * startOnBodyTime, the stability start values, algorithmStartValue and the ambient minimum are
     * kept.
     */
    public void reset() {
        onBody = false;
        this.doNotUseAlgorithm = false;
        this.temperatureStable = false;
        this.alreadyStabled = false;
        this.alreadyStableTime = 0;
        this.shortOffbody = false;
        this.patchShortOnBodyTime = 0;
        this.numPredict = 0;
        this.sumPredict = 0;
        this.predictionDisplay = 0;
        this.abnormal = false;
        this.firstStablePeriodEntered = false;
        this.temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        this.predictor = null;
        this.continuousIncreasedCount = 0;
        protection = false;
        this.averageTemperature = 0;
    }

    public boolean isStablePeriod() {
        if (predictor == null) {
            return false;
        }
        return predictor.isSmoothWindowActive();
    }
}
