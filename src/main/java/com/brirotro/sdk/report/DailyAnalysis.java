/*
 * Builds a ReportModel summary from heart-rate samples and a list of detected events, returning
 * null unless both lists hold data. A first pass over the events counts AF and Pause episodes,
 * tracks the longest of each, and files every AF episode into a heart-rate bucket by its average
 * rate. A second pass files every sample into the same buckets. Bucket percentages and the
 * recording span then come from the sample list, whose first and last entries supply the start and
 * end times.
 */
package com.brirotro.sdk.report;

import androidx.annotation.Keep;

import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.List;

@Keep
public class DailyAnalysis {

    public ReportModel doAnalysis(List<SampleData> allHRData, List<Event> allAfibData) {
        if (allHRData != null && !allHRData.isEmpty()) {
            // Both inputs must be non-empty: with samples but no events the method gives null
            // rather than a model with zero counts.
            if (allAfibData == null || allAfibData.isEmpty()) {
                return null;
            }
            ReportModel model = new ReportModel();
            int totalAFib = 0;
            double totalAFibHR = 0;
            double avgHR = 0;
            for (Event afibRecord : allAfibData) {
                if (afibRecord.eventType == Event.EventType.AFib) {
                    model.totalAF++;
                    totalAFib++;
                    avgHR = afibRecord.getAvgHeartRate();
                    int index = ReportModel.getHRRangeIndex(avgHR);
                    long timeDuration = afibRecord.endTime - afibRecord.startTime;
                    // The strict comparison keeps the first of several equally long episodes, and
                    // that episode's average rate is truncated to a whole number.
                    if (timeDuration > model.longestAFDuration) {
                        model.longestAFDuration = timeDuration;
                        model.HRDuringLongestAFEpisode = (long) avgHR;
                    }
                    totalAFibHR += avgHR;
                    model.HRRangeModels[index].AFEpisode++;
                    model.HRRangeModels[index].AFDuration += timeDuration;
                }
                if (afibRecord.eventType == Event.EventType.Pause) {
                    model.totalPause = model.totalPause + 1;
                    long timeDuration = afibRecord.endTime - afibRecord.startTime;
                    if (timeDuration > model.longestPauseDuration) {
                        model.longestPauseDuration = timeDuration;
                    }
                }
            }
            // Burden is the share of AF events among all events, Pause and other types included: 2
            // AF out of 8 events gives 0.25.
            model.AFBurden = totalAFib / (float) allAfibData.size();
            // The AF heart-rate sum is divided by the AF event count and truncated: 250
            // over 3 AF events gives 83.
            model.averageHR = (int) (totalAFibHR / totalAFib);
            for (SampleData hrRecord : allHRData) {
                int hr = hrRecord.getData(DataType.DataKey.hr);
                int index = ReportModel.getHRRangeIndex(hr);
                // Each sample adds 1000 to its bucket, the same 1000 per sample that
                // recordingDuration uses below.
                model.HRRangeModels[index].HRDuration += 1000;
            }

            for (HRRangeModel rangeModel : model.HRRangeModels) {
                // The share is computed in samples: a bucket holding 3000 stands for 3 samples,
                // and 3*100 over 12 samples gives 25.0 percent.
                rangeModel.HRPercentage = (float) ((rangeModel.HRDuration / 1000) * 100) / allHRData.size();
            }

            model.recordingDuration = allHRData.size() * 1000L;
            SampleData startRecord = allHRData.get(0);
            SampleData endRecord = allHRData.get(allHRData.size() - 1);
            model.recordingStartTime = startRecord.getData(DataType.DataKey.time);
            model.recordingEndTime = endRecord.getData(DataType.DataKey.time);
            return model;
        } else {
            return null;
        }
    }
}
