/*
 * Catalogs decoder value types as pairs of a tag and the integer id of the StreamType they belong
 * to, so that a tag and stream id read together can be turned back into a constant. The same tag
 * is reused across streams, so a tag alone does not identify a constant and both parts must match.
 * findValueByTagAndStream does the lookup by a linear scan of values() and, when nothing matches,
 * retries once with tag 0, which each of the eight streams in StreamType has as its _EMPTY
 * constant. Only a stream id outside those eight ends in null.
 */
package com.quasanix.decoder.types;

/**
 * value types of decoder.
 */
public enum ValueType {
    /**
     * Each constant passes its stream's id through getStreamId() instead of holding the StreamType
     * itself, so the stored streamType is a plain int that compares directly with a stream id
     * taken from data. Declaration order only decides which constant the lookup meets first.
     */
    ANALYTICS_EVENTS_INTERVAL_TIME(16, StreamType.ANALYTICS_EVENTS.getStreamId()),
    ANALYTICS_EVENTS_ANALYTICS_EVENT(1, StreamType.ANALYTICS_EVENTS.getStreamId()),
    ANALYTICS_EVENTS_DATA_KEY_2(128, StreamType.ANALYTICS_EVENTS.getStreamId()),
    ANALYTICS_EVENTS_DATA_KEY_1B(127, StreamType.ANALYTICS_EVENTS.getStreamId()),
    ANALYTICS_EVENTS_DATA_VALUE1_2(130, StreamType.ANALYTICS_EVENTS.getStreamId()),
    ANALYTICS_EVENTS_DATA_VALUE2_2(132, StreamType.ANALYTICS_EVENTS.getStreamId()),
    /**
     * Tag 0 in each stream marks its _EMPTY constant, which findValueByTagAndStream returns for
     * any unknown tag in that stream; for example tag 999 with stream 7 resolves to this constant.
     */
    ANALYTICS_EVENTS_EMPTY(0, StreamType.ANALYTICS_EVENTS.getStreamId()),
    ANALYTICS_EVENTS_DATA_KEY_1A(126, StreamType.ANALYTICS_EVENTS.getStreamId()),
    ANALYTICS_EVENTS_DATA_VALUE1_1(129, StreamType.ANALYTICS_EVENTS.getStreamId()),
    ANALYTICS_EVENTS_DATA_VALUE2_1(131, StreamType.ANALYTICS_EVENTS.getStreamId()),
    /**
     * FEATURES tags 17, 18, 78 and 79 reappear under AGGREGATES, but tag 14 does not, so tag 14
     * with stream 5 finds no exact match and falls back to AGGREGATES_EMPTY.
     */
    FEATURES_INTER_PULSE_INTERVAL(14, StreamType.FEATURES.getStreamId()),
    FEATURES_INTER_PULSE_INTERVAL_DEVIATION(77, StreamType.FEATURES.getStreamId()),
    FEATURES_EMPTY(0, StreamType.FEATURES.getStreamId()),
    FEATURES_PID(18, StreamType.FEATURES.getStreamId()),
    FEATURES_PIS_QUALITY(78, StreamType.FEATURES.getStreamId()),
    FEATURES_PID_QUALITY(79, StreamType.FEATURES.getStreamId()),
    FEATURES_PIS(17, StreamType.FEATURES.getStreamId()),
    /**
     * SENSOR_DATA uses tags 80 to 92 and 115 plus 0; a tag such as 6 with stream 16 matches
     * nothing here and resolves to SENSOR_DATA_EMPTY, even though tag 6 exists in other streams.
     */
    SENSOR_DATA_CURRENT_OFFSET(91, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_LED1_DATA(80, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_UNCOMPRESSED_DATA(115, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_LED2_DATA(81, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_LED4_CURRENT(90, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_ACCZ_DATA(86, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_EMPTY(0, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_LED4_DATA(83, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_ACCX_DATA(84, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_LED3_DATA(82, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_ACCY_DATA(85, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_COMPRESSED_DATA(92, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_LED3_CURRENT(89, StreamType.SENSOR_DATA.getStreamId()),
    SENSOR_DATA_LED2_CURRENT(88, StreamType.SENSOR_DATA.getStreamId()),
    /**
     * EVERION_EVENTS reuses the ANALYTICS_EVENTS tags 0 and 126 to 132 but has no tag 1 or 16, so
     * tag 1 with stream 6 falls back to EVERION_EVENTS_EMPTY while tag 1 with stream 7 gives
     * ANALYTICS_EVENTS_ANALYTICS_EVENT.
     */
    EVERION_EVENTS_DATA_KEY_2(128, StreamType.EVERION_EVENTS.getStreamId()),
    EVERION_EVENTS_DATA_KEY_1B(127, StreamType.EVERION_EVENTS.getStreamId()),
    EVERION_EVENTS_DATA_VALUE1_2(130, StreamType.EVERION_EVENTS.getStreamId()),
    EVERION_EVENTS_DATA_VALUE2_2(132, StreamType.EVERION_EVENTS.getStreamId()),
    EVERION_EVENTS_EMPTY(0, StreamType.EVERION_EVENTS.getStreamId()),
    EVERION_EVENTS_DATA_KEY_1A(126, StreamType.EVERION_EVENTS.getStreamId()),
    EVERION_EVENTS_DATA_VALUE1_1(129, StreamType.EVERION_EVENTS.getStreamId()),
    EVERION_EVENTS_DATA_VALUE2_1(131, StreamType.EVERION_EVENTS.getStreamId()),
    /**
     * SIGNALS shares most of its tags with AGGREGATES below: tag 6 gives SIGNALS_HEART_RATE with
     * stream 2 and AGGREGATES_HEART_RATE with stream 5, which is why the stream id has to be part
     * of every lookup.
     */
    SIGNALS_HEART_RATE(6, StreamType.SIGNALS.getStreamId()),
    SIGNALS_RESPIRATION_RATE_QUALITY(75, StreamType.SIGNALS.getStreamId()),
    SIGNALS_TEMPERATURE_OBJECT(118, StreamType.SIGNALS.getStreamId()),
    SIGNALS_BAROMETER_PRESSURE(20, StreamType.SIGNALS.getStreamId()),
    SIGNALS_RESPIRATION_RATE(12, StreamType.SIGNALS.getStreamId()),
    SIGNALS_TEMPERATURE_LOCAL(19, StreamType.SIGNALS.getStreamId()),
    SIGNALS_GSR_ELECTRODE(21, StreamType.SIGNALS.getStreamId()),
    SIGNALS_OXYGEN_SATURATION(7, StreamType.SIGNALS.getStreamId()),
    SIGNALS_MOTION_ACTIVITY(9, StreamType.SIGNALS.getStreamId()),
    SIGNALS_EMPTY(0, StreamType.SIGNALS.getStreamId()),
    SIGNALS_BLOOD_PULSE_WAVE(70, StreamType.SIGNALS.getStreamId()),
    SIGNALS_CTEMP_QUALITY(76, StreamType.SIGNALS.getStreamId()),
    SIGNALS_CTEMP(15, StreamType.SIGNALS.getStreamId()),
    SIGNALS_TRAINING_EFFECT_SCORE(25, StreamType.SIGNALS.getStreamId()),
    SIGNALS_PERFUSION_INDEX(8, StreamType.SIGNALS.getStreamId()),
    SIGNALS_PERFUSION_INDEX_QUALITY(133, StreamType.SIGNALS.getStreamId()),
    SIGNALS_ENERGY_QUALITY(73, StreamType.SIGNALS.getStreamId()),
    SIGNALS_HEART_RATE_QUALITY(68, StreamType.SIGNALS.getStreamId()),
    SIGNALS_RELAX_STRESS_INTENSITY_SCORE(23, StreamType.SIGNALS.getStreamId()),
    SIGNALS_OXYGEN_SATURATION_QUALITY(69, StreamType.SIGNALS.getStreamId()),
    SIGNALS_ENERGY(13, StreamType.SIGNALS.getStreamId()),
    SIGNALS_RICHNESS_SCORE(66, StreamType.SIGNALS.getStreamId()),
    SIGNALS_SLEEP_QUALITY_INDEX_SCORE(24, StreamType.SIGNALS.getStreamId()),
    SIGNALS_ACTIVITY_CLASSIFICATION(10, StreamType.SIGNALS.getStreamId()),
    SIGNALS_BLOOD_PULSE_WAVE_QUALITY(134, StreamType.SIGNALS.getStreamId()),
    SIGNALS_HEALTH_SCORE(22, StreamType.SIGNALS.getStreamId()),
    SIGNALS_ACTIVITY_CLASSIFICATION_QUALITY(72, StreamType.SIGNALS.getStreamId()),
    SIGNALS_NUMBER_OF_STEPS(71, StreamType.SIGNALS.getStreamId()),
    SIGNALS_HEART_RATE_VARIABILITY(11, StreamType.SIGNALS.getStreamId()),
    SIGNALS_ACTIVITY_SCORE(26, StreamType.SIGNALS.getStreamId()),
    SIGNALS_HEART_RATE_VARIABILITY_QUALITY(74, StreamType.SIGNALS.getStreamId()),
    SIGNALS_TEMPERATURE_BAROMETER(119, StreamType.SIGNALS.getStreamId()),
    /**
     * Tags in this stream are declared out of numeric order; because the lookup scans every
     * constant linearly, order changes only how soon a match is met, not which constant a given
     * tag and stream pair returns. Tag 40 here also appears under AGGREGATES.
     */
    ATTRIBUTES_DAILYS_FB_MINIMAL_HEART_RATE(29, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RELAX_TIME_NOTIFICATION_PERIOD(113, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_EARLY_WARNING_PARAMETERS(143, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_ACTIVITY_SCORE_MED(98, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_PHY_RESET_TIME_2(107, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_EMPTY(0, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_LOCALTIME_UTC_DIFFERENCE(45, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_ALARM_MINUTE_LIST(110, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_CORRECTED_HEART_RATE(27, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_ARTIFACT_PERCENT(28, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_ENERGY_EXPENDITURE_CUMULATIVE(34, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_RELAX_STRESS_INTENSITY(40, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_VIBRATION_ENABLE(114, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_NUMBER_OF_STEPS_CUMULATIVE_LIST(138, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RESET_DAYTIME_MEAN(55, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_GENDER(47, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_ENERGY_EXPENDITURE(33, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_AWAKE_DAYTIME_SIGMA(52, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_HEALTH_SCORE_LIST(61, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_MAX_SLEEP_QUALITY_INDEX(44, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_TRAINING_EFFECT_EFFECT(59, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_MAXIMAL_MET(35, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FAC_RESET_TIME_2(140, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_MEAN_MAD(124, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_TRAINING_EFFECT_SCORE_MED(97, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RELAX_STRESS_INTENSITY_SCORE_MED(95, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_CURRENT_STATE(38, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_SLEEP_DAYTIME_MEAN(53, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RESET_DAYTIME_SIGMA(56, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_MINIMAL_HEART_RATE(93, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_MEAN_MAD(41, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_SLEEP_QUALITY_INDEX_EFFECT(58, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RESTING_HEART_RATE(50, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_MAXIMAL_HEART_RATE(94, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_TRAINING_LOAD_PEAK(31, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_HEALTH_SCORE_TREND(105, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_ALARM_ENABLE_LIST(112, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_SHUT_DOWN_TIME_2(142, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_ENERGY_CUMULATIVE_LIST(137, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_NOTIFICATION_PARAMETERS(144, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_MAXIMAL_HEART_RATE(30, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_TRAINING_EFFECT_SCORE_LIST(64, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_TRAINING_LOAD_PEAK_LIST(117, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_MAX_SLEEP_QUALITY_INDEX(125, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RELAX_STRESS_INTENSITY_SCORE_LIST(62, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_ACTIVITY_SCORE(42, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RICHNESS_SCORE_EFFECT(116, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RICHNESS_SCORE_LIST(67, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_WEIGHT(49, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_ALARM_HOUR_LIST(111, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_MAXIMAL_MET_MINUTES(36, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_ACTIVITY_SCORE_EFFECT(60, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RICHNESS_SCORE_MED(99, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_HEIGHT(48, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_SLEEP_QUALITY_INDEX_SCORE_LIST(63, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_SLEEP_DAYTIME_SIGMA(54, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_AWAKE_DAYTIME_MEAN(51, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_ACTIVITY_SCORE_LIST(65, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_AGE(46, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_TRAINING_EFFECT(32, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_SLEEP_QUALITY_INDEX(43, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FAC_RESET_TIME_1(139, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_SHUT_DOWN_TIME_1(141, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_SLEEP_QUALITY_INDEX_SCORE_MED(96, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_RESOURCE_RECOVERY(37, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_HEALTH_SCORE_MED(104, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_PHY_RESET_TIME_1(106, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_LAST_PIS(108, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_RELAX_STRESS_INTENSITY_EFFECT(57, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_FB_STRESS_BALANCE(39, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    ATTRIBUTES_DAILYS_LAST_PID(109, StreamType.ATTRIBUTES_DAILYS.getStreamId()),
    /**
     * BATTERY_STATE covers tags 120 to 123 plus 0, so tag 124 with stream 9 resolves to
     * BATTERY_STATE_EMPTY even though 124 is a valid tag under ATTRIBUTES_DAILYS.
     */
    BATTERY_STATE_BATTERY_STATE(123, StreamType.BATTERY_STATE.getStreamId()),
    BATTERY_STATE_BATTERY_CAPACITY(122, StreamType.BATTERY_STATE.getStreamId()),
    BATTERY_STATE_BATTERY_CHARGE_RATE(121, StreamType.BATTERY_STATE.getStreamId()),
    BATTERY_STATE_BATTERY_VOLTAGE(120, StreamType.BATTERY_STATE.getStreamId()),
    BATTERY_STATE_EMPTY(0, StreamType.BATTERY_STATE.getStreamId()),
    /**
     * Besides the tags shared with SIGNALS, AGGREGATES reuses FEATURES tags 17, 18, 78 and 79 and
     * ATTRIBUTES_DAILYS tag 40, and adds tags such as 5, 100 to 103, 135 and 136 that appear under
     * no other stream here.
     */
    AGGREGATES_HEART_RATE(6, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_RESPIRATION_RATE_QUALITY(75, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_TEMPERATURE_OBJECT(118, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_BAROMETER_PRESSURE(20, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_RESPIRATION_RATE(12, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_TEMPERATURE_LOCAL(19, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_GSR_ELECTRODE(21, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_OXYGEN_SATURATION(7, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_MOTION_ACTIVITY(9, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_PIS(17, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_EMPTY(0, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_BLOOD_PULSE_WAVE(70, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_CTEMP_QUALITY(76, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_CTEMP(15, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_FB_RELAX_STRESS_INTENSITY(40, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_TRAINING_EFFECT_SCORE(25, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_TRAINING_EFFECT_SCORE_INC(102, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_PID(18, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_PIS_QUALITY(78, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_PID_QUALITY(79, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_PERFUSION_INDEX(8, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_PERFUSION_INDEX_QUALITY(133, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_ENERGY_QUALITY(73, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_RELAX_STRESS_INTENSITY_SCORE_INC(100, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_HEART_RATE_QUALITY(68, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_RELAX_STRESS_INTENSITY_SCORE(23, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_OXYGEN_SATURATION_QUALITY(69, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_ENERGY(13, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_RICHNESS_SCORE(66, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_ACTIVITY_SCORE_INC(103, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_SLEEP_QUALITY_INDEX_SCORE(24, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_ENERGY_CUMULATIVE(135, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_ACTIVITY_CLASSIFICATION(10, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_SLEEP_QUALITY_INDEX_SCORE_INC(101, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_NUMBER_OF_STEPS_CUMULATIVE(136, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_EARLY_WARNING_SCORE(5, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_BLOOD_PULSE_WAVE_QUALITY(134, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_HEALTH_SCORE(22, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_ACTIVITY_CLASSIFICATION_QUALITY(72, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_NUMBER_OF_STEPS(71, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_HEART_RATE_VARIABILITY(11, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_ACTIVITY_SCORE(26, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_HEART_RATE_VARIABILITY_QUALITY(74, StreamType.AGGREGATES.getStreamId()),
    AGGREGATES_TEMPERATURE_BAROMETER(119, StreamType.AGGREGATES.getStreamId());

    /**
     * Identifier of the value within its stream; not unique across the enum, for example 128 is
     * declared under both stream 7 and stream 6.
     */
    private final int tag;
    /**
     * Integer stream id copied from a StreamType when the constant is built;
     * StreamType.findStreamById turns it back into the enum.
     */
    private final int streamType;

    /**
     * The arguments come straight from each constant's declaration, and the second is always a
     * getStreamId() result, so every stored stream id is one of the eight ids declared in
     * StreamType.
     */
    ValueType(int valueTypeTag, int streamType) {
        this.tag = valueTypeTag;
        this.streamType = streamType;
    }

    /**
     * Returns the raw int rather than a StreamType, so it can be compared with a stream id without
     * converting it first.
     */
    public final int getStreamType() {
        return streamType;
    }

    public final int getTag() {
        return tag;
    }

    /**
     * Resolves a tag and stream id in at most two passes: an exact match first, then the stream's
     * tag-0 constant. The recursive call always passes valueId 0, so it either finds the _EMPTY
     * entry or stops at the null check and never recurses again; a first call with valueId 0 makes
     * only one pass.
     */
    public static final ValueType findValueByTagAndStream(int valueId, int streamType) {
        // values() yields the constants in declaration order, and the scan stops at the first one
        // whose tag and stream both match.
        for (ValueType valueType : ValueType.values()) {
            // Both fields must match: tag 6 with stream 2 returns SIGNALS_HEART_RATE, while tag 6
            // with stream 16 matches nothing and falls through to the checks below.
            if (valueType.getTag() == valueId && valueType.getStreamType() == streamType) {
                return valueType;
            }
        }

        //unknown stream has no empty value to fall back to.
        if (valueId == 0) {
            // Reached only after a tag-0 lookup found nothing, which happens only when the stream
            // id is not one of the eight used by the constants; stream 3 with any tag ends here.
            return null;
        }
        // Unknown tag in a known stream: tag 999 with stream 9 matches no constant, so this call
        // returns BATTERY_STATE_EMPTY, and a non-null result therefore does not by itself mean the
        // tag was recognized.
        return findValueByTagAndStream(0, streamType);
    }
}
