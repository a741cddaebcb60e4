/*
 * Holds the figures DailyAnalysis fills in and the ten heart-rate buckets they are sorted into.
 * The constructor creates the buckets in ascending order, and getHRRangeIndex maps a rate to that
 * bucket's position in the array, so the two must stay aligned.
 */
package com.brirotro.sdk.report;

import androidx.annotation.Keep;

@Keep
public class ReportModel {
    public long recordingDuration; // 记录时长
    public long recordingStartTime; // 记录开始时间
    public long recordingEndTime; // 记录结束时间
    public long totalPause = 0; // Pause 事件总数
    public long longestPauseDuration = 0; // 最长 Pause 事件时长
    public long HRDuringLongestAFEpisode; // 最长 AF episode对应的 HR
    public long longestAFDuration = 0; // 最长 AF episode 时长
    public int totalAF = 0; // AF episode 总数
    public int averageHR = 0; // 平均心率
    public float AFBurden; // AF 事件数占事件总数的比例
    public HRRangeModel[] HRRangeModels;

    public ReportModel() {
        // The labels are whole numbers, but index selection compares the raw value against upper
        // bounds only, so a rate of 30.5 lands in the 31–50 bucket.
        HRRangeModels = new HRRangeModel[10];
        HRRangeModels[0] = new HRRangeModel(0, 30);
        HRRangeModels[1] = new HRRangeModel(31, 50);
        HRRangeModels[2] = new HRRangeModel(51, 70);
        HRRangeModels[3] = new HRRangeModel(71, 90);
        HRRangeModels[4] = new HRRangeModel(91, 110);
        HRRangeModels[5] = new HRRangeModel(111, 130);
        HRRangeModels[6] = new HRRangeModel(131, 150);
        HRRangeModels[7] = new HRRangeModel(151, 170);
        HRRangeModels[8] = new HRRangeModel(171, 190);
        HRRangeModels[9] = new HRRangeModel(191, 1000);
    }

    /**
     * Each bound is inclusive: 90 gives 3 and 90.1 gives 4. Values at or below 30, negatives
     * included, give 0, and anything above 190, even past 1000, gives 9.
     */
    public static int getHRRangeIndex(double HR) {
        if (HR <= 30) {
            return 0;
        } else if (HR <= 50) {
            return 1;
        } else if (HR <= 70) {
            return 2;
        } else if (HR <= 90) {
            return 3;
        } else if (HR <= 110) {
            return 4;
        } else if (HR <= 130) {
            return 5;
        } else if (HR <= 150) {
            return 6;
        } else if (HR <= 170) {
            return 7;
        } else if (HR <= 190) {
            return 8;
        } else {
            return 9;
        }
    }
}
