package com.brirotro.sdk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.facade.DeviceSession;
import com.brirotro.sdk.health3.ActivityCount;
import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.timeout.TimeOutTaskManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The band's answers are played at the native library's way in, DeviceSession.handleData. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCountTaskTest {

    @Before
    public void sdkStarted() {
        AppExecutor.init(RuntimeEnvironment.getApplication());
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

    private static void answer(String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        DeviceSession.handleData(DeviceSession.ACTIVITY_COUNT, data, data.length);
    }

    @Test
    public void theBandsCountEndsTheTaskOnce() {
        ActivityCountTask task = new ActivityCountTask();
        task.start(callback);
        answer("{}");
        answer("{}");

        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof ActivityCount);
        assertFalse(TimeOutTaskManager.tasks.containsKey(task.timeoutId));
    }

    @Test
    public void anEmptyAnswerFailsTheTask() {
        new ActivityCountTask().start(callback);
        answer("");

        assertEquals(List.of("failed"), results);
    }
}
