package fi.lorvonix.ete;

/** The learnt limits that the ETE engine reports back. */
public class ETEresults {
    public int ETEmaximalHr;
    public int ETEminimalHr;
    public int ETEmaximalMET;
    public int ETEmeanMAD;
    public int ETEmaxSleepQualityIndex;
}
