/*
 * Plain mutable holder for one analysis result, filled field by field through the no-argument
 * constructor or all at once through the full one; toString prints every field and expands the
 * three arrays with Arrays.toString.
 */
package com.brirotro.sdk.core.algo;

import java.util.Arrays;

public class AlgoResult {
    public int hr;
    public int[] rri;
    public int[] rwl;
    public int hrv;
    public int error;
    public int noise;
    public double snr;
    public int posture;
    public float calibrationProgress;
    public int activityScore;
    public int activity;
    public int rr;
    public int avRR;
    public int rrErrorCode;
    public double[] denoiseEcg;

    public AlgoResult() {
    }

    /**
     * Assigns each argument to its field in parameter order, storing the arrays by reference, so
     * later writes to a passed array show through this result; calibration_progress and
     * rr_error_code land in calibrationProgress and rrErrorCode.
     */
    public AlgoResult(int hr, int[] rri, int[] rwl, int hrv, int error, int noise, double snr, int posture, float calibration_progress, int activityScore, int activity, int rr, int avRR, int rr_error_code, double[] denoiseEcg) {
        this.hr = hr;
        this.rri = rri;
        this.rwl = rwl;
        this.hrv = hrv;
        this.error = error;
        this.noise = noise;
        this.snr = snr;
        this.posture = posture;
        this.calibrationProgress = calibration_progress;
        this.activityScore = activityScore;
        this.activity = activity;
        this.rr = rr;
        this.avRR = avRR;
        this.rrErrorCode = rr_error_code;
        this.denoiseEcg = denoiseEcg;
    }

    @Override
    public String toString() {
        // Two fields are labelled with snake_case names, calibration_progress and rr_error_code,
        // rather than their field names; a null array prints as null.
        return "AlgoResult{" +
            "hr=" + hr +
            ", rri=" + Arrays.toString(rri) +
            ", rwl=" + Arrays.toString(rwl) +
            ", hrv=" + hrv +
            ", error=" + error +
            ", noise=" + noise +
            ", snr=" + snr +
            ", posture=" + posture +
            ", calibration_progress=" + calibrationProgress +
            ", activityScore=" + activityScore +
            ", activity=" + activity +
            ", rr=" + rr +
            ", avRR=" + avRR +
            ", rr_error_code=" + rrErrorCode +
            ", denoiseEcg=" + Arrays.toString(denoiseEcg) +
            '}';
    }
}
