/*
 * Exercises GapHandler with gap and last-counter storage kept in shared preferences and a stub
 * VsmParametersReader that records each gap request and keeps its listener. Counters that skip
 * ahead leave gaps; resolveAllGaps asks the reader for them, and the tests read the requests from
 * a blocking queue with a timeout, so they may arrive from another thread. The second test ends a
 * transfer by hand through the kept listener and checks which gaps are stored afterwards.
 */
package com.quasanix.android.gaphandler;

import static org.junit.Assert.assertArrayEquals;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GapHandlerTest {

    /** Records the gap requests that the handler sends to the device. */
    private final BlockingQueue<long[]> requests = new LinkedBlockingQueue<>();
    /**
     * Listener of the most recent gap request; the second test calls it to end a transfer at a
     * chosen point.
     */
    private VsmParametersReader.ParameterReadListener transfer;
    private final VsmParametersReader reader = new VsmParametersReader() {
        // Both counter reads do nothing, so the handler works only from the counters the tests
        // pass to processEvent.
        public void requestLastCounter(int streamType, CounterReadListener l) { }
        public void requestEventsCount(int streamType, CounterReadListener l) { }
        public void requestGap(int streamType, long from, long length, ParameterReadListener l) {
            transfer = l;
            // As the assertions show, the upper end of a span is passed as from, with the length
            // counting back from it.
            requests.add(new long[]{streamType, from, length});
        }
        // the device reports every transfer as finished
        public void requestGapStatus(ParameterReadListener l) { l.onSuccess(1); }
    };

    @Test
    public void missingCountersBecomeAGapThatIsRequestedFromTheDevice() throws Exception {
        // Both storages share one preferences file and the "dev" key.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gaps", Context.MODE_PRIVATE);
        SimpleGapStorage gaps = new SimpleGapStorage("dev", prefs);
        GapHandler handler = new GapHandler(gaps, new SimpleLastCounterStorage("dev", prefs), reader);

        handler.processEvent(2, 100);
        handler.processEvent(2, 101);
        // The jump from 101 to 2000 leaves the counters between them missing.
        handler.processEvent(2, 2000);
        handler.resolveAllGaps();

        long[] request = requests.poll(5, TimeUnit.SECONDS);
        // 101..2000 is split into spans of at most 900, the latest first
        assertEquals(2, request[0]);
        assertEquals(2000, request[1]);
        assertEquals(900, request[2]);
        List<Gap> stored = gaps.getAllGaps();
        // The 1899 counters from 101 to 2000 need three spans of at most 900 each.
        assertEquals(3, stored.size());
        // A counter inside a stored span at 1500 is reported as a gap, while 1000 is not.
        assertTrue(handler.isGap(1500));
        assertFalse(handler.isGap(1000));
        // Stops resolving, so no further gap requests are sent once the assertions are done.
        handler.stopGapsResolve();
    }

    @Test
    public void theCountersThatATransferLeftOutBeforeAndAfterWhatArrivedAreStoredAgain() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gaps", Context.MODE_PRIVATE);
        SimpleGapStorage gaps = new SimpleGapStorage("dev", prefs);
        GapHandler handler = new GapHandler(gaps, new SimpleLastCounterStorage("dev", prefs), reader);
        handler.processEvent(2, 100);
        handler.processEvent(2, 200);
        handler.resolveAllGaps();
        // The only gap, 100 to 200, is requested by its upper end 200.
        assertEquals(200, requests.poll(5, TimeUnit.SECONDS)[1]);

        // only 150 and 160 of 101..199 arrive before the device ends the transfer
        handler.processEvent(2, 150);
        handler.processEvent(2, 160);
        // Ends the transfer through the kept listener after only 150 and 160 have arrived.
        transfer.onSuccess(0);

        // the latest of the gaps left, 160..200, is requested next
        assertArrayEquals(new long[]{2, 200, 40}, requests.poll(10, TimeUnit.SECONDS));
        Set<String> left = new HashSet<>();
        for (Gap gap : gaps.getAllGaps()) {
            left.add(gap.getGapStart() + ".." + gap.getGapEnd());
        }
        // The received counters split the gap: 100..150, 150..160 and 160..200, and the request
        // above asks for 160..200 as 200 back by 40.
        assertEquals(Set.of("100..150", "150..160", "160..200"), left);
        handler.stopGapsResolve();
    }
}
