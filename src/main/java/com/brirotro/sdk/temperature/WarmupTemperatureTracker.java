/*
 * Extends the base tracker with a warm-up pipeline driven by updateTemperatureSample, which runs
 * once per reading. Off body, the rising-run count detects placement and rising readings go into
 * segmentPredictor. On body, every reading is added to that series, an averaged estimate sets
 * predictionDisplay, sudden drops are flagged, and a correction step is chosen by seconds since
 * startOnBodyTime. A latched stability can then override the result. The call ends by storing the
 * corrected value, raw reading and timestamp that the next call starts from.
 */
package com.brirotro.sdk.temperature;

import com.brirotro.vdireader.VDIType;

public class WarmupTemperatureTracker extends TemperatureTracker {
    /**
     * Corrected readings keyed by seconds since startOnBodyTime; a first rise clears it and adds
     * that reading at 0 s.
     */
    public TemperatureSeries segmentPredictor = null;

    /**
     * The base call has already stamped startOnBodyTime on a first rise. Later rises are added at
     * whole seconds since then, e.g. 12500 ms later is stored as 12.
     */
    @Override
    public void updateStatus(float rawValue, long timestamp) {
        super.updateStatus(rawValue, timestamp);
        if (segmentPredictor == null) {
            segmentPredictor = new TemperatureSeries();
        }
        if (continuousIncreasedCount == 1) {
            segmentPredictor.clear();
            segmentPredictor.addSample(rawValue + compensation, 0);
        } else if (continuousIncreasedCount > 1) {
            int elapsed = (int) ((timestamp - startOnBodyTime) / 1000);
            segmentPredictor.addSample(rawValue + compensation, elapsed);
        }
    }

    @Override
    public void updateStatusAndCorrect(float rawValue, long timestamp) {
        super.updateStatusAndCorrect(rawValue, timestamp);
        if (segmentPredictor == null) {
            segmentPredictor = new TemperatureSeries();
        }
        if (continuousIncreasedCount == 1) {
            segmentPredictor.clear();
            segmentPredictor.addSample(rawValue + compensation, 0);
        } else if (continuousIncreasedCount > 1) {
            int elapsed = (int) ((timestamp - startOnBodyTime) / 1000);
            segmentPredictor.addSample(rawValue + compensation, elapsed);
        }
    }

    @Override
    public void saveState(String deviceId) {
        super.saveState(deviceId);
        if (segmentPredictor != null) {
            segmentPredictor.save(deviceId);
        }
    }

    @Override
    public void reset() {
        super.reset();
        if (segmentPredictor != null) {
            segmentPredictor.clear();
            segmentPredictor = null;
        }
    }

    public final void updateAverageSample(long elapsedTimeOnBody) {
        // 当佩戴时间在360到420秒的区间内的时候，取算法拟合温度值，作为温度一的样本
        // 当佩戴时间在420到480秒的区间内的时候，如果还没有样本，直接取拟合的温度值
        if (elapsedTimeOnBody >= 360 && elapsedTimeOnBody <= 420) {
            // The check runs before the increment, so counts 0 to 3 admit four samples per
            // session. E.g. estimates 36.4, 36.6 and 36.8 give 109.8 / 3 = 36.6. The later window
            // sets the average without touching the sum or the count.
            if (numPredict <= 3) {
                numPredict += 1;
                float sample = (float) segmentPredictor.estimateTemperature();
                sumPredict = sumPredict + sample;
                averageTemperature = sumPredict / numPredict;
            }
        }
        if (elapsedTimeOnBody > 420 && elapsedTimeOnBody <= 480) {
            if (numPredict == 0) {
                averageTemperature = (float) segmentPredictor.estimateTemperature();
            }
        }
    }

    public final void updateTrackingCorrection(float rawValue, long timestamp) {
        // 线性增长到newTemperature,如果newTemperature比它高，那直接赋值
        float newTemperature = rawValue + compensation;
        // E.g. start 36.6, reading 36.0 and a 10000 ms step over a 60000 ms span give 36.5; the
        // reading plus 0.05 is 36.05, which is below that, so 36.5 is kept.
        correctedTemperature = algorithmStartValue
                + (newTemperature - algorithmStartValue) * (timestamp - latestUpdateTime)
                / (startOnBodyTime + (ThermalConstants.maxTimeStamp * 1000) - this.patchShortOnBodyTime);

        if ((newTemperature + 0.05) >= correctedTemperature) {
            correctedTemperature = newTemperature;
        }
    }

    /**
     * Returns early once protection is set, so the first display value that roundTemperature
     * raises stays fixed. An average below 35, including the unset 0, uses the raw reading plus
     * 1.25 instead. E.g. raw 34.0 gives 35.25, which rounds to a random 35.9 to 36.0 plus 0.25.
     */
    public final void updateTemperatureLimit(long elapsedSeconds, float rawValue) {
        if (protection) {
            return;
        }
        if (elapsedSeconds >= 360) {
            if (elapsedSeconds >= 360 && elapsedSeconds <= 480) {
                // 从360到480，赋值为averageTemperature
                if (averageTemperature < 35) {
                    predictionDisplay = rawValue + 1.25f;
                } else {
                    predictionDisplay = averageTemperature;
                    if (predictionDisplay > 42) {
                        predictionDisplay = 42f;
                    }
                }
                predictionDisplay = roundTemperature(predictionDisplay);
            }
            if (elapsedSeconds > 480 && averageTemperature == 0) {
                averageTemperature = (float) segmentPredictor.estimateTemperature();
                predictionDisplay = averageTemperature;
                if (predictionDisplay > 42) {
                    predictionDisplay = 42f;
                }
                predictionDisplay = roundTemperature(predictionDisplay);
            }
        }
    }

    /**
     * Raises patchShortOnBodyTime to at least the end of the long window in milliseconds. After a
     * short off-body, the flag is cleared and the argument replaces it; updateDuringPeriod passes
     * the reading's timestamp, which marks where the ramps restart.
     */
    public final void updateOnBodyTime(long elapsedSeconds) {
        long threshold = startOnBodyTime + ThermalConstants.longWindowSeconds * 1000;
        if (patchShortOnBodyTime < threshold) {
            patchShortOnBodyTime = threshold;
        }
        if (shortOffbody) {//offbody
            shortOffbody = false;
            patchShortOnBodyTime = elapsedSeconds;
        }
    }

    @Override
    public void updateCorrectedByPrediction(float rawValue, long timeStamp) {
        super.updateCorrectedByPrediction(rawValue, timeStamp);
    }

    /**
     * Outside the 0.3 band, and for up to tenMinuteLimit seconds past the max window, the value
     * moves from the previous corrected value toward the reading by the share of that span already
     * elapsed. It takes the plain reading once within 0.3, and always takes it after that span.
     */
    public final void updateWithTimeStamp(float rawValue, long timestamp, long elapsedSeconds) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        float newTemperature = rawValue + compensation;
        if ((correctedTemperature <= (newTemperature + 0.3)) && (correctedTemperature >= (newTemperature - 0.3))) {
            computeCorrected(rawValue);
        } else {
            if (elapsedSeconds <= ThermalConstants.maxTimeStamp + ThermalConstants.tenMinuteLimit) {
                correctedTemperature = algorithmStartValue
                        + (newTemperature - algorithmStartValue)
                        * (timestamp - (startOnBodyTime + (ThermalConstants.maxTimeStamp) * 1000))
                        / (ThermalConstants.tenMinuteLimit * 1000);

                if ((correctedTemperature <= (newTemperature + 0.3)) && (correctedTemperature >= (newTemperature - 0.3))) {
                    computeCorrected(rawValue);
                }
            } else {
                computeCorrected(rawValue);
            }
        }

    }

    /**
     * Overrides the window result once stability has latched. For fastTimeLimit seconds after the
     * latch, it ramps from the previous corrected value to the reading unless the duration is 90;
     * after that it uses the plain reading.
     */
    public final void updateAfterStable(float rawValue, long timestamp, int stableDuration) {
        if (alreadyStabled) {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;

            if ((timestamp <= alreadyStableTime + (ThermalConstants.fastTimeLimit * 1000)
            )
                    && stableDuration != 90) {
                float newTemperature = rawValue + compensation;
                correctedTemperature = algorithmStartValue
                        + (newTemperature - algorithmStartValue)
                        * (timestamp - alreadyStableTime)
                        / (ThermalConstants.fastTimeLimit * 1000);
            } else {
                computeCorrected(rawValue);
            }
        }
    }

    @Override
    public void loadState(String deviceId) {
        super.loadState(deviceId);
        // The series is created and loaded whenever it is missing, regardless of onBody.
        if (segmentPredictor == null) {
            segmentPredictor = new TemperatureSeries();
            segmentPredictor.load(deviceId);
        }
    }

    public void updateTemperatureSample(float temperature, long timestamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP; // Warm up by default
        updateAmbientTemperature(temperature);
        // Ends the session and shows the plain reading; the raw value and time are still stored at
        // the end.
        if (temperature < ThermalConstants.lowTemperatureLimit) {
            reset();
            computeCorrected(temperature);
        } else {
            if (!onBody) {// in Off body mode
                // Both paths run the rise detection, feed the series and leave the corrected value
                // at raw plus compensation.
                if (ambientTemperature < ThermalConstants.lowTemperatureLimit) {
                    updateStatusAndCorrect(temperature, timestamp);
                } else {
                    updateStatus(temperature, timestamp);
                    computeCorrected(temperature);
                }
            } else {
                long elapsedSeconds = (timestamp - startOnBodyTime) / 1000;
                segmentPredictor.addSample(temperature + compensation, (int) elapsedSeconds);
                updateAverageSample(elapsedSeconds);
                updateTemperatureLimit(elapsedSeconds, temperature);
                updateAbnormalFlags(temperature, elapsedSeconds);
                if (this.doNotUseAlgorithm) {
                    this.temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
                    computeCorrected(temperature);
                } else {
                    // Windows checked in order: the series estimate, a ramp to predictionDisplay
                    // up to the medium window, the prediction blend up to the long window, the
                    // restart-aware ramps up to the max window, then the timestamp ramp.
                    if (elapsedSeconds < ThermalConstants.shortWindowSeconds) {
                        updateFromSegment(temperature, timestamp);
                    } else if ((elapsedSeconds >= ThermalConstants.shortWindowSeconds) && (elapsedSeconds <= ThermalConstants.mediumWindowSeconds)) { // rising
                        updateRising(temperature, timestamp);
                    } else if ((elapsedSeconds <= ThermalConstants.longWindowSeconds) && (elapsedSeconds > ThermalConstants.mediumWindowSeconds)) {
                        updateCorrectedByPrediction(temperature, timestamp);
                    } else if ((elapsedSeconds > ThermalConstants.longWindowSeconds) && (elapsedSeconds <= ThermalConstants.maxTimeStamp)) {
                        updateDuringPeriod(temperature, timestamp);
                    } else {
                        updateWithTimeStamp(temperature, timestamp, elapsedSeconds);
                    }
                }
                updatePredictor(temperature, elapsedSeconds);
            }

            this.checkStability(temperature, timestamp, 0.1f, 180);
            // stable 状态在佩戴 540 秒之后才出现时，重新判断
            if (alreadyStabled && onBody
                    && ((alreadyStableTime - startOnBodyTime) / 1000) > 540) {
                alreadyStabled = false;
                temperatureStable = false;
            }

            this.updateAfterStable(temperature, timestamp, 180);
        }
        // The ramps start from algorithmStartValue, and the rise and drop checks compare with
        // rawTemperature, so these must be stored after all steps.
        this.algorithmStartValue = this.correctedTemperature;
        this.rawTemperature = temperature;
        this.latestUpdateTime = timestamp;
    }

    public final void updateAbnormalFlags(float temperature, long timeStamp) {
        // A fall of at least rawDeltaThreshold switches to plain readings from this reading on.
        // Between the long and max windows it also marks a short off-body, measured in the elapsed
        // seconds the caller passes. A later rise switches the algorithm back on.
        if (temperature <= rawTemperature - ThermalConstants.rawDeltaThreshold) {
            doNotUseAlgorithm = true;
            if (timeStamp > ThermalConstants.longWindowSeconds && timeStamp <= ThermalConstants.maxTimeStamp) {
                shortOffbody = true;
            }
            return;
        }
        if (temperature > rawTemperature
                && this.doNotUseAlgorithm) {
            doNotUseAlgorithm = false;
        }
    }

    public final void updateFromSegment(float temperature, long timestamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        correctedTemperature = (float) segmentPredictor.estimateTemperature();
        if ((temperature + compensation) >= correctedTemperature) {
            computeCorrected(temperature);
        }

    }

    /**
     * Without a short off-body, patchShortOnBodyTime equals the long-window end and is not
     * greater, so tracking correction runs. After one, the restart time is compared with 180 s
     * before the max-window end: an earlier restart uses the falling trend, a later one the
     * first-stable ramp.
     */
    public final void updateDuringPeriod(float temperature, long timestamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        updateOnBodyTime(timestamp);
        if (patchShortOnBodyTime > (startOnBodyTime + (ThermalConstants.longWindowSeconds) * 1000)) {
            if (patchShortOnBodyTime < (startOnBodyTime + (ThermalConstants.maxTimeStamp) * 1000 - 180000)) {
                updateFallingTrend(temperature, timestamp);
            } else {
                updateTrendFromFirstStable(temperature, timestamp);
            }
        } else {
            updateTrackingCorrection(temperature, timestamp);
        }
    }

    /**
     * Each step covers its share of the time left until the medium window ends, e.g. 35.0 toward
     * 36.5 with 5 s of 30 s left gives 35.25. A higher current reading replaces the result.
     */
    public final void updateRising(float temperature, long timestamp) {
        if (algorithmStartValue < ThermalConstants.baseTemperature) {
            algorithmStartValue = ThermalConstants.baseTemperature;
        }
        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        correctedTemperature = algorithmStartValue
                + (predictionDisplay - algorithmStartValue)
                * (timestamp - latestUpdateTime)
                / (startOnBodyTime + (ThermalConstants.mediumWindowSeconds) * 1000 - latestUpdateTime);
        if ((temperature + compensation) >= correctedTemperature) {
            computeCorrected(temperature);
        }
    }

    public final void updateTrendFromFirstStable(float temperature, long timestamp) {
        correctedTemperature = algorithmStartValue
                + (predictionDisplay - algorithmStartValue)
                * (timestamp - this.patchShortOnBodyTime)
                /
                (startOnBodyTime + (ThermalConstants.maxTimeStamp) * 1000 - this.patchShortOnBodyTime);
        if ((temperature + compensation) >= correctedTemperature) {
            computeCorrected(temperature);
        }
    }

    /**
     * For 180 s after the restart, the value ramps toward predictionDisplay over fastTimeLimit
     * seconds. After that, it adds the reading's gap to predictionDisplay, scaled by the time
     * since the last update. It takes the reading unless the result exceeds the reading by more
     * than 0.05.
     */
    public final void updateFallingTrend(float temperature, long timestamp) {
        if ((timestamp - this.patchShortOnBodyTime) <= 180000) {
            correctedTemperature = algorithmStartValue
                    + (predictionDisplay - algorithmStartValue)
                    * (timestamp - this.patchShortOnBodyTime)
                    / (ThermalConstants.fastTimeLimit * 1000);

            if ((temperature + compensation) >= correctedTemperature) {
                computeCorrected(temperature);
            }
        } else {
            float newTemperature = temperature + compensation;
            correctedTemperature = algorithmStartValue
                    + (newTemperature - predictionDisplay)
                    * (timestamp - latestUpdateTime)
                    / (startOnBodyTime + (ThermalConstants.maxTimeStamp) * 1000 - this.patchShortOnBodyTime - ThermalConstants.fastTimeLimit * 1000);
            if ((newTemperature + 0.05) >= correctedTemperature) {
                correctedTemperature = newTemperature;
            }
        }
    }
}
