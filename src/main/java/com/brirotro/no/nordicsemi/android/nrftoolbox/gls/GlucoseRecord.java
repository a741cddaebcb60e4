package com.brirotro.no.nordicsemi.android.nrftoolbox.gls;

import java.util.Calendar;

/**
 * One glucose measurement of a SIG glucose meter, with its optional measurement context.
 */
public class GlucoseRecord {
    public int sequenceNumber;
    public Calendar time;
    public float glucoseConcentration;
    public int unit;
    public int type;
    public int sampleLocation;
    public int status;
    public MeasurementContext context;

    /**
     * Context fields are null when the meter did not send them.
     */
    public static class MeasurementContext {
        public Integer carbohydrateId;
        public Float carbohydrateQuantity;
        public Integer meal;
        public Integer tester;
        public Integer health;
        public Integer exerciseDuration;
        public Integer exerciseIntensity;
        public Integer medicationId;
        public Float medicationQuantity;
        public Integer medicationUnit;
        public Float HbA1c;
    }
}
