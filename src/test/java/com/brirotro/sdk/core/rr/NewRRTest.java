package com.brirotro.sdk.core.rr;

import static org.junit.Assert.assertEquals;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.rr.RrInterceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ECG chain's RR step: NewRR's respiration rate from a second of patch data at a time. */
@RunWith(RobolectricTestRunner.class)
public class NewRRTest {

    /** One second: 250 ECG points, R waves, and 5 acceleration points of a chest breathing 15 times a minute. */
    private static SampleData second(int second) {
        SampleData sample = new SampleData();
        sample.setTime(1_700_000_000_000L + second * 1000L);
        sample.putData(DataType.DataKey.ecg, new int[250]);
        sample.putData(DataType.DataKey.rwl, new int[]{40, 240});
        Motion[] acc = new Motion[5];
        for (int i = 0; i < 5; i++) {
            double t = second + i / 5.0;
            acc[i] = new Motion(10, 20, 1000 + (int) Math.round(60 * Math.sin(2 * Math.PI * t / 4)));
        }
        sample.putData(DataType.DataKey.acc, acc);
        sample.putData(DataType.DataKey.ecgFrequency, 250);
        sample.putData(DataType.DataKey.magnification, 1);
        sample.putData(DataType.DataKey.accAccuracy, 4096);
        return sample;
    }

    @Test
    public void chainStepGivesTheBreathingRateOnceThirtySecondsAreHeld() {
        RrInterceptor step = new RrInterceptor(null, false);
        for (int s = 0; s < 29; s++) {
            assertEquals(-1, (int) step.intercept(second(s)).getRR());
        }
        SampleData sample = null;
        for (int s = 29; s < 40; s++) {
            sample = step.intercept(second(s));
        }
        assertEquals(15, (int) sample.getRR());
        assertEquals(15, (int) sample.getAverageRR());
        step.destroy();
    }

    @Test
    public void aGapStartsTheRateAnew() {
        RrInterceptor step = new RrInterceptor(null, false);
        for (int s = 0; s < 40; s++) {
            step.intercept(second(s));
        }
        // Ten seconds lost: the history before the gap must not give a rate after it.
        assertEquals(-1, (int) step.intercept(second(50)).getRR());
        assertEquals(-1, (int) step.intercept(second(55)).getRR());
        step.destroy();
    }
}
