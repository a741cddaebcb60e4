package com.brirotro.sdk.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.facade.DeviceSession;
import com.brirotro.sdk.timeout.AppExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The band's answers are played at the native library's way in, DeviceSession.handleEvent/handleData. */
@RunWith(RobolectricTestRunner.class)
public class SyncConfigTaskTest {

    @Before
    public void sdkStarted() {
        AppExecutor.init(RuntimeEnvironment.getApplication());
    }

    private final List<String> events = new ArrayList<>();
    private final SyncConfigTask task = new SyncConfigTask();

    private void start() {
        task.setCallback(new SyncCallback() {
            @Override
            public void onFailed() {
                events.add("failed");
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onProgress(int progress) {
                events.add("progress " + progress);
            }
        });
        task.start();
    }

    @Test
    public void theConfigExchangeThenTheFunctionTableEndTheTask() {
        start();
        DeviceSession.handleEvent(DeviceSession.SYNC_CONFIG, DeviceSession.SYNC_START, 0);
        DeviceSession.handleEvent(DeviceSession.SYNC_CONFIG, DeviceSession.SYNC_SUCCESS, 0);
        DeviceSession.handleData(DeviceSession.FUNCTION_INFO, "{}".getBytes(), 2);

        assertEquals(List.of("progress 50", "progress 100", "success"), events);
        assertNull(task.callback);
        assertFalse(CallbackRegistry.getInstance().getSettingsListeners().contains(task.listener4));
    }

    @Test
    public void aFailedOrStoppedExchangeFailsTheTask() {
        start();
        DeviceSession.handleEvent(DeviceSession.SYNC_CONFIG, DeviceSession.SYNC_FAILED, 0);
        start();
        DeviceSession.handleEvent(DeviceSession.SYNC_CONFIG, DeviceSession.SYNC_STOP, 0);

        assertEquals(List.of("failed", "failed"), events);
        assertFalse(CallbackRegistry.getInstance().getProtocolListeners().contains(task.syncListener));
    }
}
