/*
 * Exercises the GPS facade through its static methods. A start/stop pair toggles the enabled flag.
 * A data sync that the library cannot carry out is watched through a task listener on the shared
 * registry. Events are collected as strings so their order can be compared, and the main looper is
 * idled so callbacks posted to it run before the assertion.
 */
package com.brirotro.sdk.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.event.Dispatcher;
import com.brirotro.sdk.event.ListenerRegistry;
import com.brirotro.sdk.records.RecordInfo;
import com.brirotro.sdk.records.RecordItem;
import com.brirotro.sdk.timeout.AppExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsFacadeTest {

    @Test
    public void theWatchGpsIsOnFromStartUntilStop() {
        GpsFacade.startGps();
        assertTrue(GpsFacade.isGpsEnabled());

        GpsFacade.stopGps();
        assertFalse(GpsFacade.isGpsEnabled());
    }

    @Test
    public void aGpsDataSyncTheLibraryCannotRunIsReportedStartedThenFailed() {
        List<String> events = new ArrayList<>();
        Dispatcher.TaskListener listener = new Dispatcher.TaskListener() {
            @Override public void onProgress(int progress) { events.add("progress"); }
            @Override public void onResult(RecordInfo recordInfo, List<RecordItem> fileList) { events.add("result"); }
            @Override public void onStart() { events.add("start"); }
            @Override public void onFinish() { events.add("finish"); }
            @Override public void onFailed() { events.add("failed"); }
        };
        // the SDK's context, which its file log reads
        AppExecutor.init(RuntimeEnvironment.getApplication());
        // The registry is a shared singleton, so the listener is removed in the finally block even
        // if the sync throws; otherwise it would keep recording events in later tests.
        ListenerRegistry.getInstance().addTaskListener(listener);
        try {
            GpsFacade.startGpsDataSync();
            // Runs the tasks queued on the main looper so callbacks posted there are delivered;
            // the expected outcome is only start then failed, with no progress, result or finish.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ListenerRegistry.getInstance().removeTaskListener(listener);
        }
        assertEquals(Arrays.asList("start", "failed"), events);
    }
}
