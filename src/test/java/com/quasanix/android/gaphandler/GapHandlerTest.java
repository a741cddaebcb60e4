package com.quasanix.android.gaphandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.quasanix.android.gaphandler.models.Gap;
import com.quasanix.android.gaphandler.storage.simple.SimpleGapStorage;
import com.quasanix.android.gaphandler.storage.simple.SimpleLastCounterStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GapHandlerTest {

    /** Records the gap requests that the handler sends to the device. */
    private final BlockingQueue<long[]> requests = new LinkedBlockingQueue<>();
    private final VsmParametersReader reader = new VsmParametersReader() {
        public void requestLastCounter(int streamType, CounterReadListener l) { }
        public void requestEventsCount(int streamType, CounterReadListener l) { }
        public void requestGap(int streamType, long from, long length, ParameterReadListener l) {
            requests.add(new long[]{streamType, from, length});
        }
        public void requestGapStatus(ParameterReadListener l) { }
    };

    @Test
    public void missingCountersBecomeAGapThatIsRequestedFromTheDevice() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gaps", Context.MODE_PRIVATE);
        SimpleGapStorage gaps = new SimpleGapStorage("dev", prefs);
        GapHandler handler = new GapHandler(gaps, new SimpleLastCounterStorage("dev", prefs), reader);

        handler.processEvent(2, 100);
        handler.processEvent(2, 101);
        handler.processEvent(2, 2000);
        handler.resolveAllGaps();

        long[] request = requests.poll(5, TimeUnit.SECONDS);
        // 101..2000 is split into spans of at most 900, the latest first
        assertEquals(2, request[0]);
        assertEquals(2000, request[1]);
        assertEquals(900, request[2]);
        List<Gap> stored = gaps.getAllGaps();
        assertEquals(3, stored.size());
        assertTrue(handler.isGap(1500));
        assertFalse(handler.isGap(1000));
        handler.stopGapsResolve();
    }
}
