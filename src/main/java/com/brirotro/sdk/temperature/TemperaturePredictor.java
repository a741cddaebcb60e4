/*
 * Turns each raw sensor reading into a displayed corrected temperature, choosing the correction by
 * how many seconds have passed since startOnBodyTime. processTemperature is the entry point: it
 * updates the ambient value and resets on very low readings. While off body it defers to the
 * superclass. On body it gathers a 235–310 s mean, averages model estimates taken between 420 and
 * 540 s into averageTemperature, sets predictionDisplay, and then applies the ramp for the current
 * phase. Every step works on inherited fields. At the end of each call, correctedTemperature, the
 * raw value and the timestamp are stored as the starting point for the next call, so calls must
 * arrive in timestamp order.
 */
package com.brirotro.sdk.temperature;

import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireaderimpl.CommonFunction;

/**
 * Predicting Temperature algorithm
 */
public class TemperaturePredictor extends TemperatureTracker {

    /**
     * Phase limits in seconds since startOnBodyTime, as processTemperature uses them: below 420 is
     * early warmup, 420–480 the warmup ramp, 481–780 prediction-based correction, and above 780
     * per-phase handling up to ThermalConstants.maxTimeStamp. They are mutable statics, so a
     * change affects every instance.
     */
    public static int phaseOneSeconds = 420;
    public static int phaseTwoSeconds = 480;
    public static int phaseThreeSeconds = 780;
    // mean of the raw samples taken 235 to 310 seconds after going on body
    public float fourToFiveMinuteAverage = 0;
    /**
     * Running count and sum behind fourToFiveMinuteAverage. Cleared by reset and persisted by
     * saveState.
     */
    public int sampleCount = 0;
    public float temperatureSum = 0;

    public TemperaturePredictor() {

    }

    @Override
    public void updateStatus(float rawValue, long currentTimestamp) {
        super.updateStatus(rawValue, currentTimestamp);
    }

    @Override
    public void updateStatusAndCorrect(float rawValue, long currentTimestamp) {
        super.updateStatusAndCorrect(rawValue, currentTimestamp);
    }

    /**
     * save Temperature Meta data
     *
     * @param uniqueSerialID
     */
    @Override
    public void saveState(String uniqueSerialID) {
        // Superclass state is written first. Each key is the serial ID followed by a fixed suffix
        // and must match the key read back in loadState.
        super.saveState(uniqueSerialID);
        CommonFunction.saveFloatPreferenceValue(uniqueSerialID + "temperatureFourFiveMin",
            fourToFiveMinuteAverage);
        CommonFunction.saveIntPreferenceValue(uniqueSerialID + "numFourFiveTemp", sampleCount);
        CommonFunction.saveFloatPreferenceValue(uniqueSerialID + "sumFourFiveTemp",
            temperatureSum);
        CommonFunction.saveFloatPreferenceValue(uniqueSerialID + "temperaturePrediction",
            averageTemperature);

    }

    /**
     * load Temperature Meta data
     *
     * @param uniqueSerialID
     */
    @Override
    public void loadState(String uniqueSerialID) {
        super.loadState(uniqueSerialID);
        fourToFiveMinuteAverage = CommonFunction.getFloatPreferenceValue(
            uniqueSerialID + "temperatureFourFiveMin", fourToFiveMinuteAverage);
        sampleCount = CommonFunction.getIntPreferenceValue(uniqueSerialID + "numFourFiveTemp",
            sampleCount);
        temperatureSum = CommonFunction.getFloatPreferenceValue(
            uniqueSerialID + "sumFourFiveTemp", temperatureSum);
        averageTemperature = CommonFunction.getFloatPreferenceValue(
            uniqueSerialID + "temperaturePrediction", averageTemperature);

    }

    /**
     * reset
     */
    @Override
    public void reset() {
        // Only the accumulators declared in this class are cleared here; every other field is left
        // to super.reset.
        super.reset();
        fourToFiveMinuteAverage = 0;
        sampleCount = 0;
        temperatureSum = 0;
    }

    /**
     * Compares the new sample with the previous one held in rawTemperature. A fall of at least
     * rawDeltaThreshold disables the algorithm. If that fall happens after phaseThreeSeconds but
     * within maxTimeStamp, it also sets shortOffbody so that updateStableTime restarts the ramp.
     * Any rise re-enables the algorithm, while a smaller fall or an equal reading leaves the flag
     * unchanged.
     */
    public final void checkTemperatureDrop(long elapsedSeconds, float rawValue) {
        if (rawValue <= rawTemperature - ThermalConstants.rawDeltaThreshold) {
            doNotUseAlgorithm = true;
            if (elapsedSeconds > phaseThreeSeconds
                && elapsedSeconds <= ThermalConstants.maxTimeStamp) {
                shortOffbody = true;
            }
        } else if (rawValue > rawTemperature) {
            doNotUseAlgorithm = false;
        }
    }

    public final void updatePrediction(long elapsedSeconds, float rawValue) {

        // From 420 s, and only while protection is unset, predictionDisplay is rebuilt on each
        // call.
        if (elapsedSeconds >= 420 && !protection) {
            if (elapsedSeconds >= 420 && elapsedSeconds <= 540) {
                // While the averaged estimate is below 35, the display is the raw value plus 1.25;
                // for example, raw 33.0 gives 34.25 before rounding. Otherwise it is the estimate
                // capped at 42.
                if (averageTemperature < 35) {
                    if (elapsedSeconds >= 420 && elapsedSeconds <= 540) {
                        predictionDisplay = rawValue + 1.25f;
                    }
                } else {
                    predictionDisplay = averageTemperature;
                    if (averageTemperature > 42) {
                        predictionDisplay = 42f;
                    }

                }
                predictionDisplay = roundTemperature(predictionDisplay);
            }
            // If no estimate exists after 540 s, one is made from the previous raw sample as
            // though it were taken at 420 s, so a display value exists even when no sample fell
            // inside the window.
            if (elapsedSeconds > 540 && averageTemperature == 0) {
                updateEstimate(420, rawTemperature);
                predictionDisplay = averageTemperature;
                if (averageTemperature > 42) {
                    predictionDisplay = 42f;
                }
                predictionDisplay = roundTemperature(predictionDisplay);
            }

        }
    }

    /**
     * Interpolates linearly from the last corrected value, raised to at least baseTemperature,
     * toward predictionDisplay, so that it arrives there at startOnBodyTime + phaseTwoSeconds.
     * Example: start 30, prediction 36, 10 s since the last update and 60 s left to the phase end
     * gives 30 + 6 × 10000 / 60000 = 31.
     */
    public final void applyWarmupRamp(float rawValue, long currentTs) {
        if (algorithmStartValue < ThermalConstants.baseTemperature) {
            algorithmStartValue = ThermalConstants.baseTemperature;
        }
        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        correctedTemperature = algorithmStartValue
            + (predictionDisplay - algorithmStartValue)
            * (currentTs - latestUpdateTime)
            / (startOnBodyTime + phaseTwoSeconds * 1000
            - latestUpdateTime);
        // Once compensation plus raw reaches the ramp value, computeCorrected replaces the ramp.
        if (compensation + rawValue >= correctedTemperature) {
            computeCorrected(rawValue);
        }
    }

    public final void accumulateSample(long elapsedSeconds, float rawValue) {

        // The window includes both ends. The mean is recomputed from the running sum on every
        // sample and stays 0 until the first sample at 235 s.
        if (elapsedSeconds >= 235 && elapsedSeconds <= 310) {
            sampleCount = sampleCount + 1;
            temperatureSum = temperatureSum + rawValue;
            fourToFiveMinuteAverage = temperatureSum / sampleCount;
        }
    }

    public final void updateEstimate(long elapsedSeconds, float rawValue) {

        if (elapsedSeconds >= 420 && elapsedSeconds <= 540) {
            numPredict = numPredict + 1;
            // Solves for the value the reading approaches from exp(-t/189) and the ambient
            // temperature. Example at t = 420: the factor is about 0.108, so raw 34, compensation
            // 0 and ambient 25 give (34 − 2.71) / 0.892 ≈ 35.09.
            float exponentValue = (float) Math.exp(-elapsedSeconds / 189.0);
            float estimateValue = ((compensation + rawValue)
                - (exponentValue * ambientTemperature)) / (1 - exponentValue);
            // Adds a fixed offset picked by ambient band and by fourToFiveMinuteAverage band; for
            // example, ambient 25 with a 33.2 mean adds 1.2. Combinations outside these bands add
            // nothing.
            if (ambientTemperature >= 10 && ambientTemperature < 20) {
                if (fourToFiveMinuteAverage <= 32.5 && fourToFiveMinuteAverage > 32) {
                    estimateValue += 0.4;
                } else if (fourToFiveMinuteAverage <= 32 && fourToFiveMinuteAverage >= 31) {
                    estimateValue += 0.7;
                }
            } else if (ambientTemperature >= 20 && ambientTemperature <= 30) {
                if (fourToFiveMinuteAverage <= 34 && fourToFiveMinuteAverage > 33.5) {
                    estimateValue += 0.7;
                } else if (fourToFiveMinuteAverage <= 33.5 && fourToFiveMinuteAverage > 33) {
                    estimateValue += 1.2;
                } else if (fourToFiveMinuteAverage <= 33 && fourToFiveMinuteAverage >= 31) {
                    estimateValue += 1.7;
                } else if (fourToFiveMinuteAverage <= 34.5 && fourToFiveMinuteAverage > 34) {
                    estimateValue += 0.4;
                }
            }
            // Every call inside the window adds one estimate, so averageTemperature is the mean of
            // numPredict estimates.
            sumPredict = sumPredict + estimateValue;
            averageTemperature = sumPredict / numPredict;
        }
    }

    public final void applyCompensatedTemp(float rawValue, long currentTs,
                                           float tempCompensateValue) {
        // Ramps from the last corrected value toward raw plus compensation over the time from
        // patchShortOnBodyTime to startOnBodyTime + maxTimeStamp.
        correctedTemperature = algorithmStartValue
            + ((rawValue + tempCompensateValue) - algorithmStartValue)
            * (currentTs - latestUpdateTime)
            / (startOnBodyTime + ThermalConstants.maxTimeStamp * 1000 - patchShortOnBodyTime);
        // When the ramp is no more than 0.05 above the target, the target is used directly, so the
        // ramp only holds while it is coming down from above.
        if (rawValue + tempCompensateValue + 0.05 >= correctedTemperature) {
            correctedTemperature = rawValue + tempCompensateValue;
        }
    }

    public final void applyTransitionTemp(float rawValue, long currentTs,
                                          long elapsedSeconds, float tempCompensateValue) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        // If the last corrected value is more than 0.3 away from the compensated raw value, it
        // ramps over tenMinuteLimit seconds counted from startOnBodyTime + maxTimeStamp and snaps
        // to the target once within 0.3. Past that window, or when already within 0.3, the target
        // is used.
        if (!(rawValue + tempCompensateValue + 0.3 >= correctedTemperature
            && correctedTemperature >= rawValue + tempCompensateValue - 0.3)) {
            if (elapsedSeconds <= ThermalConstants.maxTimeStamp + ThermalConstants.tenMinuteLimit) {
                correctedTemperature = algorithmStartValue
                    + ((rawValue + tempCompensateValue) - algorithmStartValue)
                    * (currentTs - (startOnBodyTime + ThermalConstants.maxTimeStamp * 1000))
                    / (ThermalConstants.tenMinuteLimit * 1000);
                if (rawValue + tempCompensateValue + 0.3 >= correctedTemperature
                    && correctedTemperature >= rawValue + tempCompensateValue - 0.3) {
                    correctedTemperature = rawValue + tempCompensateValue;
                }
            } else {
                correctedTemperature = rawValue + tempCompensateValue;
            }
        } else {
            correctedTemperature = rawValue + tempCompensateValue;
        }
    }

    @Override
    public void updateCorrectedByPrediction(float rawValue, long currentTs) {
        super.updateCorrectedByPrediction(rawValue, currentTs);
    }

    public final void applyRampWithCompensation(float rawValue, long currentTs,
                                                float tempCompensateValue) {
        // Ramps toward predictionDisplay between patchShortOnBodyTime and the end of maxTimeStamp,
        // but never drops below the compensated raw value.
        correctedTemperature = algorithmStartValue
            + (predictionDisplay - algorithmStartValue)
            * (currentTs - patchShortOnBodyTime)
            / (startOnBodyTime + ThermalConstants.maxTimeStamp * 1000 - patchShortOnBodyTime);
        if (rawValue + tempCompensateValue >= correctedTemperature) {
            correctedTemperature = rawValue + tempCompensateValue;
        }
    }

    public final void updateStableTime(long currentTs) {
        // Keeps patchShortOnBodyTime no earlier than the end of phase three. When a short off-body
        // drop was flagged, it moves to the current sample and the flag is cleared, so the ramp
        // restarts now.
        if (patchShortOnBodyTime < startOnBodyTime
            + phaseThreeSeconds * 1000) {
            patchShortOnBodyTime = startOnBodyTime
                + phaseThreeSeconds * 1000;
        }
        if (shortOffbody) {
            shortOffbody = false;
            patchShortOnBodyTime = currentTs;
        }
    }

    public final void applyLinearRamp(float rawValue, long currentTs,
                                      float tempCompensateValue) {
        // For 180 s after patchShortOnBodyTime, ramps toward predictionDisplay over fastTimeLimit
        // seconds, never below the compensated raw value.
        if ((currentTs - patchShortOnBodyTime) <= 180000L) {
            correctedTemperature = algorithmStartValue
                + ((predictionDisplay - algorithmStartValue)
                * (currentTs - patchShortOnBodyTime) / (ThermalConstants.fastTimeLimit * 1000));
            if (rawValue + tempCompensateValue >= correctedTemperature) {
                correctedTemperature = rawValue + tempCompensateValue;
            }
        } else {
            // Afterwards, ramps toward the compensated raw value over what remains of maxTimeStamp
            // once the fast period is removed, snapping to the target within 0.05.
            correctedTemperature = algorithmStartValue
                + (rawValue + tempCompensateValue - algorithmStartValue)
                * (currentTs - latestUpdateTime)
                / (startOnBodyTime + ThermalConstants.maxTimeStamp * 1000 - patchShortOnBodyTime
                - ThermalConstants.fastTimeLimit * 1000);
            if (rawValue + tempCompensateValue + 0.05 >= correctedTemperature) {
                correctedTemperature = rawValue + tempCompensateValue;
            }
        }
    }

    public final void applyStableTemp(float rawValue, long currentTs, int stabilityCheckTime,
                                      float tempCompensateValue) {
        // Acts only after checkStability has set alreadyStabled. Within fastTimeLimit seconds of
        // alreadyStableTime it ramps toward the compensated raw value, and after that it uses that
        // value directly. A stabilityCheckTime of 90 skips the ramp.
        if (alreadyStabled) {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
            if (currentTs <= alreadyStableTime
                + ThermalConstants.fastTimeLimit * 1000 && stabilityCheckTime != 90) {
                correctedTemperature = algorithmStartValue
                    + ((rawValue + tempCompensateValue) - algorithmStartValue)
                    * (currentTs - alreadyStableTime)
                    / (ThermalConstants.fastTimeLimit * 1000);
            } else {
                correctedTemperature = rawValue + tempCompensateValue;
            }
        }
    }

    public final void applyByPhase(float rawValue, long currentTs,
                                   float tempCompensateValue) {

        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        // Must run before the branch, because it moves patchShortOnBodyTime to at least the end of
        // phase three.
        updateStableTime(currentTs);

        // A restart time still equal to the end of phase three goes to applyCompensatedTemp. A
        // later one goes to the linear ramp if it is more than 180 s before maxTimeStamp ends, and
        // otherwise to the prediction ramp.
        if (patchShortOnBodyTime > startOnBodyTime + phaseThreeSeconds * 1000) {
            if (patchShortOnBodyTime < startOnBodyTime
                + ThermalConstants.maxTimeStamp * 1000 - 180000L) {
                applyLinearRamp(rawValue, currentTs, tempCompensateValue);
            } else {
                applyRampWithCompensation(rawValue, currentTs,
                    tempCompensateValue);
            }
        } else {
            applyCompensatedTemp(rawValue, currentTs, tempCompensateValue);
        }
    }

    public void processTemperature(float rawValue,
                                   long currentTimestamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;

        // Compensation is captured before updateAmbientTemperature runs, and this captured value
        // is what the phase methods receive.
        float compensationAtArrival = compensation;
        updateAmbientTemperature(rawValue);

        // Readings below lowTemperatureLimit clear the predictor state and fall back to
        // computeCorrected.
        if (rawValue < ThermalConstants.lowTemperatureLimit) {
            reset();
            computeCorrected(rawValue);
        } else {
            if (!onBody) {
                if (ambientTemperature < 30) {
                    updateStatusAndCorrect(rawValue, currentTimestamp);
                } else {
                    updateStatus(rawValue, currentTimestamp);
                    computeCorrected(rawValue);
                }
            } else {
                // Whole seconds since going on body; for example, 425,900 ms gives 425, which
                // falls in the warmup-ramp phase.
                long elapsedSeconds = (currentTimestamp - startOnBodyTime) / 1000;

                // Order matters: updateEstimate reads fourToFiveMinuteAverage, and updatePrediction
                // reads averageTemperature.
                accumulateSample(elapsedSeconds, rawValue);
                updateEstimate(elapsedSeconds, rawValue);
                updatePrediction(elapsedSeconds, rawValue);

                // The drop check runs after the prediction steps and before the phase choice, so a
                // sharp fall takes effect on this same sample.
                checkTemperatureDrop(elapsedSeconds, rawValue);

                if (doNotUseAlgorithm) {
                    temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
                    computeCorrected(rawValue);
                } else {
                    if (elapsedSeconds < phaseOneSeconds) {
                        applyEarlyWarmup(rawValue, currentTimestamp);
                    } else if (elapsedSeconds >= phaseOneSeconds
                        && elapsedSeconds <= phaseTwoSeconds) {
                        applyWarmupRamp(rawValue, currentTimestamp);
                    } else if (elapsedSeconds <= phaseThreeSeconds
                        && elapsedSeconds > phaseTwoSeconds) {
                        updateCorrectedByPrediction(rawValue,
                            currentTimestamp);
                    } else if (elapsedSeconds > phaseThreeSeconds
                        && elapsedSeconds <= ThermalConstants.maxTimeStamp) {
                        applyByPhase(rawValue, currentTimestamp, compensationAtArrival);
                    } else {
                        applyTransitionTemp(rawValue, currentTimestamp,
                            elapsedSeconds, compensationAtArrival);
                    }
                }

                updatePredictor(rawValue, elapsedSeconds);
            }

            checkStability(rawValue, currentTimestamp, 0.1f, 180);
            if (alreadyStabled && onBody) {
                long timeCheck = (alreadyStableTime - startOnBodyTime) / 1000;
                // A stability reached more than 9 minutes after going on body is discarded, so
                // applyStableTemp below does not act on it.
                if (timeCheck > 9 * 60) {
                    alreadyStabled = false;
                    temperatureStable = false;
                }
            }
            applyStableTemp(rawValue, currentTimestamp, 180, compensationAtArrival);

        }

        // The result becomes the start point for the next call's ramp. The raw value and timestamp
        // become the previous sample that checkTemperatureDrop and the ramps compare against.
        algorithmStartValue = correctedTemperature;
        rawTemperature = rawValue;
        latestUpdateTime = currentTimestamp;

    }

    /**
     * After 4 minutes on body, a raw value of 32 or less marks the device off body and takes that
     * value as ambient, so the next call uses the off-body branch.
     */
    public final void applyEarlyWarmup(float rawValue, long currentTs) {
        if ((currentTs - startOnBodyTime) / 1000 >= 4 * 60
            && rawValue <= 32) {
            onBody = false;
            ambientTemperature = rawValue;
        }
        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        // Ramps toward baseTemperature, reaching it at phaseOneSeconds, until compensation plus
        // raw catches up with the ramp.
        correctedTemperature = algorithmStartValue
            + (ThermalConstants.baseTemperature - algorithmStartValue)
            * (currentTs - latestUpdateTime)
            / (startOnBodyTime + phaseOneSeconds * 1000
            - latestUpdateTime);
        if (compensation + rawValue >= correctedTemperature) {
            computeCorrected(rawValue);
        }
    }

    public final boolean isWithinWindow() {
        // True only when stability came strictly after going on body and no more than 540,000 ms
        // later; for example, 300,000 gives true and 0 gives false.
        long deltaMs = alreadyStableTime - startOnBodyTime;
        return deltaMs > 0 && deltaMs <= 9 * 60 * 1000;
    }

}
