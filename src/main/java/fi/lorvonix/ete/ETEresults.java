/*
 * Mutable holder that is passed to the native GetResult, which writes the engine's figures into
 * these int fields. Native code reaches Java fields by name and type through JNI, so renaming a
 * field or changing its type can break that call.
 */
package fi.lorvonix.ete;

/** The learnt limits and the figures that the ETE engine reports back. */
public class ETEresults {
    public int ETEmaximalHr;
    public int ETEminimalHr;
    public int ETEmaximalMET;
    public int ETEmeanMAD;
    public int ETEmaxSleepQualityIndex;
    public int ETEactivityScore;
    public int ETEartifactPercent;
    public int ETEcorrectedHr;
    public int ETEcurrentState;
    public int ETEenergyExpenditure;
    public int ETEenergyExpenditureCumulative;
    public int ETEepoc;
    public int ETEmaximalMETminutes;
    public int ETEmaximalMETpercentage;
    public int ETErelaxStressIntensity;
    public int ETErespirationRate;
    public int ETEsleepEnd;
    public int ETEsleepEndCandidate;
    public int ETEsleepQualityIndex;
    public int ETEsleepStart;
    public int ETEstressBalance;
    public int ETEtrainingEffect;
    public int ETEtrainingLoadPeak;
}
