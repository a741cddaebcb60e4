package fi.lorvonix.ete;

/** The person's parameters and the learnt limits handed to the ETE engine. */
public class FBTvars {
    public int age;
    public int gender;
    public int height;
    public int weight;
    public int AC;
    public int maxHr;
    public int minHr;
    public int maxMET;
    public int meanMAD;
    public int maxSleepQuality;
}
