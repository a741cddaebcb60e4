/*
 * Checks ParametersCache using in-memory storage. fetch hands each device's cached parameters to a
 * callback, returns a session id, and empties the cache; with nothing cached it returns an empty
 * string. A second test swaps the gateway clock for the looper's clock, so idling the looper past
 * the retention drops every reading. restartWithInterval restarts the timed poll that does this.
 * Each test's cache is released and the default clock restored afterwards.
 */
package com.brirotro.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.brirotro.sdk.parameter.ParamUnit;
import com.brirotro.sdk.util5.ElapsedTimer;
import com.brirotro.sdk.util5.ElapsedTimerImpl;
import com.brirotro.sdk.util5.Resolution;
import com.brirotro.sdk.util5.TimeUtils2;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParametersCacheTest {

    /** In memory, one-second buckets, kept for ten seconds. */
    private final ParametersCache cache = new ParametersCache(RuntimeEnvironment.getApplication(), 0, Resolution.SECOND, 1, 10);

    @Test
    public void cachedReadingsAreHandedOutOncePerDeviceAndBucket() {
        cache.addParameter("SN1", new Parameter(ParamName.HR, 70, ParamUnit.BPM, "SN1"));
        // A second value of the same name in the same bucket keeps the first.
        cache.addParameter("SN1", new Parameter(ParamName.HR, 80, ParamUnit.BPM, "SN1"));
        cache.addParameter("SN2", new Parameter(ParamName.SPO2, 97, ParamUnit.PERCENT, "SN2"));

        Map<String, List<Object>> sent = new LinkedHashMap<>();
        // Returning true accepts each device's batch. The lambda records the values of each batch
        // under its serial.
        String session = cache.fetch((serial, params) -> {
            List<Object> values = new ArrayList<>();
            for (Parameter p : params) values.add(p.getValue());
            sent.put(serial, values);
            return true;
        });

        // Map equality ignores order, so this checks which serials were sent and with which
        // values, not the order in which fetch visited them.
        assertEquals(Map.of("SN1", List.of(70), "SN2", List.of(97)), sent);
        // Two devices, each with one parameter, were delivered in this session, and its count
        // reports 2.
        assertEquals(2, cache.getSessionCount(session));
        // Accepted batches are removed, so the cache is empty and a second fetch finds no session,
        // returning "".
        assertTrue(cache.isEmpty());
        assertEquals("", cache.fetch((serial, params) -> true));
    }

    @Test
    public void readingsOlderThanTheRetentionAreDropped() {
        // The cache reads the gateway clock; here it follows the looper's clock.
        TimeUtils2.Companion.setClockImpl(new ElapsedTimer() {
            public long getElapsedMillis() { return SystemClock.elapsedRealtime(); }
            public void setStartMillis(long startMillis) { }
            public long getElapsedMillisAt(long timeMillis) { return timeMillis; }
            public void reset(long startMillis) { }
        });
        List<ParametersCache> stale = new ArrayList<>();
        // The listener receives the cache itself. Returning Unit.INSTANCE satisfies the Kotlin
        // function type from Java.
        cache.setListener(c -> {
            stale.add(c);
            return Unit.INSTANCE;
        });
        cache.addParameter("SN1", new Parameter(ParamName.HR, 70, ParamUnit.BPM, "SN1"));
        // Another device's reading in the same bucket is dropped with it.
        cache.addParameter("SN2", new Parameter(ParamName.SPO2, 97, ParamUnit.PERCENT, "SN2"));
        assertFalse(cache.isEmpty());

        // Twelve seconds passes the ten-second retention, letting the poll run on the main looper
        // and drop both readings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        assertTrue(cache.isEmpty());
        assertEquals("", cache.fetch((serial, params) -> true));

        // A new caching interval from the server restarts the poll that drops them.
        cache.addParameter("SN1", new Parameter(ParamName.HR, 71, ParamUnit.BPM, "SN1"));
        // The reading added just before this restart must still be gone twelve simulated seconds
        // later.
        cache.restartWithInterval(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(cache.isEmpty());
    }

    @After
    public void releaseCacheAndClock() {
        // setClockImpl sets a clock held in TimeUtils2's companion, which outlives this test.
        // Restoring ElapsedTimerImpl keeps the looper clock from reaching other tests.
        cache.release();
        TimeUtils2.Companion.setClockImpl(new ElapsedTimerImpl());
    }
}
