/*
 * Checks how CallbackRegistry delivers device events. An error code handled on a background thread
 * reaches info listeners only when the main looper runs, and it sets
 * DeviceStatusBus.currentStatus. A call with zero codes then clears that status without notifying
 * anyone. Control codes handled on the main thread reach the log listeners before handleControl
 * returns.
 */
package com.brirotro.sdk.callback4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.dispatch.ControlKeyHandler;
import com.brirotro.sdk.dispatch.DeviceErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackRegistryTest {

    /**
     * Collects status types and control entries in the order they arrive.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void freshRegistry() {
        // Nulls the singleton so listeners added in another test are gone.
        CallbackRegistry.instance = null;
    }

    @Test
    public void aWatchErrorReachesTheStatusListenersOnTheMainThread() throws Exception {
        CallbackRegistry.getInstance().addInfoListener(heard::add);

        // Running the handler on its own thread and joining it ensures the report was made off the
        // main thread before the check below.
        Thread reader = new Thread(() -> DeviceErrorHandler.handleErrorCode(0, 1, 0));
        reader.start();
        reader.join();
        // Reported from the reader thread, delivered only when the main looper runs.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(DeviceStatusBus.DeviceStatusType.LOW_BATTERY), heard);
        // The status is stored as well as delivered.
        assertEquals(DeviceStatusBus.DeviceStatusType.LOW_BATTERY, DeviceStatusBus.currentStatus);

        // This call clears the stored status, and no listener hears it, so heard keeps one entry.
        DeviceErrorHandler.handleErrorCode(0, 0, 0);
        assertNull(DeviceStatusBus.currentStatus);
        assertEquals(1, heard.size());
    }

    @Test
    public void controlKeysAndStatesGoToTheControlListenersInline() {
        CallbackRegistry.getInstance().addLogListener(new ControlBus.LogListener() {
            @Override
            public void onControl(ControlBus.ControlType type) {
                heard.add(type);
            }

            @Override
            public void onPlayingState(boolean playing, long time) {
                heard.add("playing " + playing);
            }

            @Override
            public void onRecordingState(boolean recording, long time) {
                heard.add("recording " + recording);
            }

            @Override
            public void onFindingState(boolean finding, long time) {
                heard.add("finding " + finding);
            }
        });

        // On the main thread the registry runs the delivery before returning.
        ControlKeyHandler.handleControl(563, 0, 0);
        // This code arrives as a playing-state change, recorded as "playing true", not as a
        // control type.
        ControlKeyHandler.handleControl(570, 0, 0);

        // Both entries are present with no looper idle in between, which shows the delivery ran
        // inline.
        assertEquals(List.of(ControlBus.ControlType.REJECT_PHONE, "playing true"), heard);
    }
}
