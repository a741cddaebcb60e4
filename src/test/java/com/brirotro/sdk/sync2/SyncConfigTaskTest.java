/*
 * Drives SyncConfigTask with Band events and data and records what its SyncCallback hears. A
 * config exchange followed by the function table gives two progress steps and then success, after
 * which the callback is cleared and the settings listener is removed. A failed or stopped exchange
 * gives a failure and leaves the protocol listener unregistered.
 */
package com.brirotro.sdk.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.dispatch.ConfigHandler;
import com.brirotro.sdk.dispatch.StatusHandler;
import com.brirotro.sdk.facade.Band;
import com.brirotro.sdk.timeout.AppExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncConfigTaskTest {

    @Before
    public void sdkStarted() {
        AppExecutor.init(RuntimeEnvironment.getApplication());
        Band.start();
    }

    private final List<String> events = new ArrayList<>();
    private final SyncConfigTask task = new SyncConfigTask();

    /**
     * Sets a fresh callback before each start, because a finished task clears it.
     */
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
        Band.event(ConfigHandler.SYNC_CONFIG, ConfigHandler.SYNC_START, 0);
        Band.event(ConfigHandler.SYNC_CONFIG, ConfigHandler.SYNC_SUCCESS, 0);
        Band.data(StatusHandler.FUNCTION_INFO, "{}");

        // The three inputs give progress 50, then progress 100, then success, in that order.
        assertEquals(List.of("progress 50", "progress 100", "success"), events);
        assertNull(task.callback);
        assertFalse(CallbackRegistry.getInstance().getSettingsListeners().contains(task.deviceInfoListener));
    }

    @Test
    public void aFailedOrStoppedExchangeFailsTheTask() {
        start();
        Band.event(ConfigHandler.SYNC_CONFIG, ConfigHandler.SYNC_FAILED, 0);
        // The same task is started again after failing, to check the stop case as well.
        start();
        Band.event(ConfigHandler.SYNC_CONFIG, ConfigHandler.SYNC_STOP, 0);

        assertEquals(List.of("failed", "failed"), events);
        assertFalse(CallbackRegistry.getInstance().getProtocolListeners().contains(task.syncListener));
    }
}
