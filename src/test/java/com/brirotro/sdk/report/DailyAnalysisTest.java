/*
 * Runs DailyAnalysis.doAnalysis on three heart-rate samples and two events, one AFib and one
 * Pause, and checks the ReportModel fields it fills. The samples carry only time and hr; the
 * events carry a type, a start, an end and their own samples.
 */
package com.brirotro.sdk.report;

import static org.junit.Assert.assertEquals;

import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.List;

import org.junit.Test;

public class DailyAnalysisTest {

    private static SampleData sample(long time, int hr) {
        SampleData sample = new SampleData();
        sample.putData(DataType.DataKey.time, time);
        sample.putData(DataType.DataKey.hr, hr);
        return sample;
    }

    private static Event event(Event.EventType type, long start, long end, SampleData... samples) {
        Event event = new Event();
        event.eventType = type;
        event.startTime = start;
        event.endTime = end;
        event.dataList.addAll(List.of(samples));
        return event;
    }

    @Test
    public void theReportRatesTheAfEpisodesAndTheTimeInEachHeartRateBand() {
        // The AF event holds samples of 95 and 105, whose mean of 100 is expected both as the
        // heart rate of the longest AF episode and as the report average. The recording samples
        // span 1000 to 3000 ms.
        ReportModel report = new DailyAnalysis().doAnalysis(
                List.of(sample(1000, 60), sample(2000, 60), sample(3000, 120)),
                List.of(event(Event.EventType.AFib, 0, 5000, sample(0, 95), sample(500, 105)),
                        event(Event.EventType.Pause, 0, 2000)));

        assertEquals(1, report.totalAF);
        assertEquals(1, report.totalPause);
        assertEquals(5000, report.longestAFDuration);
        assertEquals(100, report.HRDuringLongestAFEpisode);
        assertEquals(2000, report.longestPauseDuration);
        // One AF event of two, and the AF rate averaged over the AF events alone.
        assertEquals(0.5f, report.AFBurden, 0f);
        assertEquals(100, report.averageHR);
        assertEquals(1, report.HRRangeModels[4].AFEpisode);
        assertEquals(2000, report.HRRangeModels[2].HRDuration);
        // Band 2 holds 2000 of the 3000 ms recording, which is 200/3 percent.
        assertEquals(200f / 3, report.HRRangeModels[2].HRPercentage, 0.01f);
        assertEquals(3000, report.recordingDuration);
        assertEquals(1000, report.recordingStartTime);
        assertEquals(3000, report.recordingEndTime);
    }
}
