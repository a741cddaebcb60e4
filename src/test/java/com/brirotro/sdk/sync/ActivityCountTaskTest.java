/*
 * Checks that ActivityCountTask finishes exactly once. The Band facade injects data and events as
 * if they came from the band. The task hands the first count, or a failure, to its callback, and
 * its timeout entry is removed from TimeOutTaskManager. The second test makes the request's write
 * answer itself, so the count arrives before start returns.
 */
package com.brirotro.sdk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.connect.ConnectState;
import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.dispatch.ActivityHandler;
import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.facade.Band;
import com.brirotro.sdk.health3.ActivityCount;
import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.timeout.TimeOutTaskManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityCountTaskTest {

    /**
     * Started afresh before each test, so the tasks have an executor and a running Band.
     */
    @Before
    public void sdkStarted() {
        AppExecutor.init(RuntimeEnvironment.getApplication());
        Band.start();
    }

    private final List<Object> results = new ArrayList<>();
    private final ActivityCountTask.ActivityCountCallback callback = new ActivityCountTask.ActivityCountCallback() {
        @Override
        public void onActivityCount(ActivityCount activityCount) {
            results.add(activityCount);
        }

        @Override
        public void onFailed() {
            results.add("failed");
        }
    };

    @Test
    public void theBandsCountEndsTheTaskOnce() {
        ActivityCountTask task = new ActivityCountTask();
        task.start(callback);
        Band.data(ActivityHandler.ACTIVITY_COUNT, "{}");
        // A second count after the first is ignored, so results keeps a single entry.
        Band.data(ActivityHandler.ACTIVITY_COUNT, "{}");

        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof ActivityCount);
        // The task's timeoutId is gone from the timeout table, so that timeout is no longer
        // pending.
        assertFalse(TimeOutTaskManager.tasks.containsKey(task.timeoutId));
    }

    @Test
    public void aCountThatComesBackWhileTheRequestIsWrittenStillCancelsTheTimeout() {
        // A disconnect drops any frame that an earlier test left unfinished.
        Tracker.track(9216, 2);
        ConnectStateHelper helper = (ConnectStateHelper) ConnectStateHelper.getInstance();
        // A ConnectState proxy whose write call delivers the count at once, while start is still
        // sending the request.
        helper.currentState = (ConnectState) Proxy.newProxyInstance(ConnectState.class.getClassLoader(), new Class<?>[]{ConnectState.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("write")) {
                        Band.data(ActivityHandler.ACTIVITY_COUNT, "{}");
                    }
                    return null;
                });
        ActivityCountTask task = new ActivityCountTask();
        task.start(callback);
        // Reset so that later tests do not write through the proxy.
        helper.currentState = null;

        assertEquals(1, results.size());
        assertFalse(TimeOutTaskManager.tasks.containsKey(task.timeoutId));
    }

    @Test
    public void aBandThatCannotCountFailsTheTask() {
        new ActivityCountTask().start(callback);
        // An event on the count channel, instead of data, makes the task fail.
        Band.event(ActivityHandler.ACTIVITY_COUNT, 1, 0);

        assertEquals(List.of("failed"), results);
    }
}
