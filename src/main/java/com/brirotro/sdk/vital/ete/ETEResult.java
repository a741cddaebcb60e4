/*
 * Holds one result of the fi.lorvonix ETE library as plain public int fields plus a time stamp, in
 * a Serializable object. The second constructor copies each figure field by field from the
 * library's ETEresults and takes the stamp from its caller, while the no-argument one leaves every
 * figure and the stamp at 0.
 */
package com.brirotro.sdk.vital.ete;

import fi.lorvonix.ete.ETEresults;

import java.io.Serializable;

/**
 * The energy-expenditure algorithm's result for one moment: heart-rate, activity, sleep and
 * stress figures, stamped with the time of the data they were computed from.
 */
public class ETEResult implements Serializable {

    /**
     * Not read from ETEresults: it is the second constructor's dataTimeStamp argument, the time of
     * the data the figures were computed from.
     */
    public long dataTimeStamp;
    public int ETEactivityScore;
    public int ETEartifactPercent;
    public int ETEcorrectedHr;
    public int ETEcurrentState;
    public int ETEenergyExpenditure;
    public int ETEenergyExpenditureCumulative;
    public int ETEepoc;
    public int ETEmaxSleepQualityIndex;
    public int ETEmaximalHr;
    public int ETEmaximalMET;
    public int ETEmaximalMETminutes;
    public int ETEmaximalMETpercentage;
    public int ETEmeanMAD;
    public int ETEminimalHr;
    public int ETErelaxStressIntensity;
    public int ETErespirationRate;
    public int ETEsleepEnd;
    public int ETEsleepEndCandidate;
    public int ETEsleepQualityIndex;
    public int ETEsleepStart;
    public int ETEstressBalance;
    public int ETEtrainingEffect;
    public int ETEtrainingLoadPeak;

    /**
     * Leaves all 23 figures and dataTimeStamp at their default of 0.
     */
    public ETEResult() {
    }

    /**
     * Copies each of the 23 int fields by name, in an order that differs from the declarations, so
     * a field added above stays 0 until a copy line is added here. A null results throws
     * NullPointerException on its first read.
     */
    public ETEResult(ETEresults results, long dataTimeStamp) {
        this.dataTimeStamp = dataTimeStamp;
        this.ETEmaximalHr = results.ETEmaximalHr;
        this.ETEminimalHr = results.ETEminimalHr;
        this.ETEmaximalMET = results.ETEmaximalMET;
        this.ETEmeanMAD = results.ETEmeanMAD;
        this.ETEmaxSleepQualityIndex = results.ETEmaxSleepQualityIndex;
        this.ETEactivityScore = results.ETEactivityScore;
        this.ETEartifactPercent = results.ETEartifactPercent;
        this.ETEcorrectedHr = results.ETEcorrectedHr;
        this.ETEcurrentState = results.ETEcurrentState;
        this.ETEenergyExpenditure = results.ETEenergyExpenditure;
        this.ETEenergyExpenditureCumulative = results.ETEenergyExpenditureCumulative;
        this.ETEepoc = results.ETEepoc;
        this.ETEmaximalMETminutes = results.ETEmaximalMETminutes;
        this.ETEmaximalMETpercentage = results.ETEmaximalMETpercentage;
        this.ETErelaxStressIntensity = results.ETErelaxStressIntensity;
        this.ETErespirationRate = results.ETErespirationRate;
        this.ETEsleepEnd = results.ETEsleepEnd;
        this.ETEsleepEndCandidate = results.ETEsleepEndCandidate;
        this.ETEsleepQualityIndex = results.ETEsleepQualityIndex;
        this.ETEsleepStart = results.ETEsleepStart;
        this.ETEstressBalance = results.ETEstressBalance;
        this.ETEtrainingEffect = results.ETEtrainingEffect;
        this.ETEtrainingLoadPeak = results.ETEtrainingLoadPeak;
    }
}
