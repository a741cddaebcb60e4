/*
 * Runs SettingsBootstrap against a MessageDispatcher. The bootstrap sends GetSettings_RQ through
 * the sender given to onConnected, and the dispatcher routes the GetSettings_RS text back to it.
 * The reply's settings land in PreferenceStore, and its timestamps correct the TimeUtils2 clock.
 * FixedClock pins local time so the correction can be checked in plain numbers.
 */
package com.brirotro.sdk.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brirotro.sdk.bootstrap.AuthCallback;
import com.brirotro.sdk.bootstrap.AuthListener;
import com.brirotro.sdk.event2.MessageDispatcher;
import com.brirotro.sdk.util5.ElapsedTimer;
import com.brirotro.sdk.util5.ElapsedTimerImpl;
import com.brirotro.sdk.util5.TimeUtils2;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsBootstrapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /** A clock that reads 1200 ms on its own scale. */
    static class FixedClock implements ElapsedTimer {
        /**
         * The clock reads 1200 minus the start last given to setStartMillis or reset, so it reads
         * 1200 when no start is set.
         */
        long start;
        public long getElapsedMillis() { return 1200 - start; }
        public void setStartMillis(long startMillis) { start = startMillis; }
        public long getElapsedMillisAt(long timeMillis) { return timeMillis - start; }
        public void reset(long startMillis) { start = startMillis; }
    }

    /**
     * Puts the real clock back so the fixed one does not leak into other tests.
     */
    @After
    public void restoreClock() {
        TimeUtils2.Companion.setClockImpl(new ElapsedTimerImpl());
    }

    @Test
    public void requestsTheSettingsStoresTheReplyAndCorrectsTheClock() {
        TimeUtils2.Companion.setClockImpl(new FixedClock());
        SettingsBootstrap settings = new SettingsBootstrap(app);
        MessageDispatcher bus = new MessageDispatcher();
        // Routes replies with this command to the bootstrap, which is how the reply below reaches
        // it.
        bus.subscribe("GetSettings_RS", settings);
        // The sender records the request and reports it written at once through
        // callback.onMessageSent.
        settings.onConnected((xml, callback) -> {
            events.add(xml.contains("command='GetSettings_RQ'")
                    ? "GetSettings_RQ sent" : xml);
            callback.onMessageSent();
        });

        // Only success follows the request; the events check shows that neither onFailure nor
        // onStepDone is reached.
        settings.start(new AuthListener() {
            public void onSuccess(AuthCallback step) { events.add("success"); }
            public void onFailure(AuthCallback step) { events.add("failure"); }
            public void onStepDone(AuthCallback step) { events.add("done"); }
        });
        // The server answered at 5000 on its clock, 40 ms after the request reached it.
        bus.onMessageReceived("<WearableMessage guid='1' command='GetSettings_RS' timestamp='5040' status='OK'><Body>"
                + "<Settings><Setting name='WearableBatteryAlarmLevel' value='20' /><Setting name='SendWaveforms' value='true' />"
                + "<Setting name='EverionMode' value='7' /></Settings>"
                + "<RequestTimestamp>1000</RequestTimestamp><ServerTimestamp>5000</ServerTimestamp></Body></WearableMessage>");

        // The 40 ms of processing is the reply's timestamp 5040 less its ServerTimestamp 5000. The
        // 200 ms between request and handling, less those 40, leaves 160 ms of travel, 80 each
        // way.
        assertEquals(List.of("GetSettings_RQ sent", "success"), events);
        PreferenceStore store = new PreferenceStore(app);
        // Each Setting entry is stored under its own name and read back as an int or a boolean.
        assertEquals(20, store.readInt("WearableBatteryAlarmLevel", -1));
        assertTrue(store.readBool("SendWaveforms", false));
        assertEquals(7, store.readInt("EverionMode", -1));
        // Request at 1000, reply handled at 1200, 40 ms of processing: the request travelled 80 ms,
        // so the server's 5000 is 1080 here.
        assertEquals(1200 + 3920, TimeUtils2.Companion.getNowMillis());

        // The next bootstrap, asked at 4920 on the corrected clock, finds the server on it: the
        // correction holds.
        bus.onMessageReceived("<WearableMessage guid='2' command='GetSettings_RS' timestamp='5040' status='OK'><Body>"
                + "<RequestTimestamp>4920</RequestTimestamp><ServerTimestamp>5000</ServerTimestamp></Body></WearableMessage>");
        // Second round: processing is again 40 ms and the reply is handled at 5120 on the
        // corrected clock. That gives 200 − 40 = 160 ms of travel, 80 each way, and 4920 + 80 =
        // 5000 matches the server, so the offset is zero and the time is unchanged.
        assertEquals(1200 + 3920, TimeUtils2.Companion.getNowMillis());
    }
}
