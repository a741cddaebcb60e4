package fi.lorvonix.ete;

/** One input sample of the ETE engine: sample rate (fixed point), accelerometer axes, RR interval. */
public class FBTinput {
    public int Fs;
    public int[] acc = new int[3];
    public int rri;
}
