/*
 * Exercises Tracker and the handlers behind it with Band playing the watch: commands are written
 * one per completed write, connection codes reach connect listeners, and event and data reports
 * reach reminder and sync listeners. Each test starts disconnected, with an idle main looper and
 * an empty CallbackRegistry.
 */
package com.brirotro.sdk.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectBroadcaster;
import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.connect.ConnectState;
import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.facade.Band;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watch's side is played by Band, in the framing of the native stand-in
 * (stubs/native/VeryFitMulti.c).
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startTheLibraryWithoutAWatch() {
        Band.start();
        // A disconnect drops any frame or data that an earlier test left unfinished.
        Tracker.track(9216, 2);
        // Running the main looper's pending tasks delivers whatever the disconnect posted before
        // the registry is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the singleton means listeners an earlier test added are not heard here.
        CallbackRegistry.instance = null;
    }

    /**
     * Each call adds its method name to heard, then its arguments in order, so the list reads
     * name, arguments, next name.
     */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            heard.add(method.getName());
            if (args != null) {
                heard.addAll(List.of(args));
            }
            return null;
        }));
    }

    @Test
    public void commandsGoToTheWatchOneWriteAtATime() {
        List<byte[]> written = new ArrayList<>();
        ((ConnectStateHelper) ConnectStateHelper.getInstance()).currentState = (ConnectState) Proxy.newProxyInstance(
                ConnectState.class.getClassLoader(), new Class<?>[]{ConnectState.class}, (proxy, method, args) -> {
                    if (method.getName().equals("write")) {
                        written.add((byte[]) args[0]);
                    }
                    return null;
                });

        assertEquals(0, Tracker.sendCommand(new byte[]{7}, ActivityHandler.ACTIVITY_COUNT));
        assertEquals(0, Tracker.sendCommand(new byte[0], ConfigHandler.SYNC_CONFIG));
        // Both commands are accepted with 0, but only the first is written until the pending write
        // completes.
        assertEquals(1, written.size());
        // The payload byte 7 comes after two leading bytes.
        assertArrayEquals(new byte[]{(byte) 203, 0, 7}, written.get(0));

        Tracker.onWriteComplete();
        // Completing the first write releases the queued one, whose empty payload leaves just its
        // two leading bytes.
        assertArrayEquals(new byte[]{(byte) 208, 0}, written.get(1));
        ((ConnectStateHelper) ConnectStateHelper.getInstance()).currentState = null;
    }

    @Test
    public void theLibraryReportsTheWatchConnectionBackToTheConnectListeners() {
        CallbackRegistry.getInstance().addConnectListener(listener(ConnectBroadcaster.ConnectListener.class));

        Tracker.track(9216, 1);
        Tracker.track(9216, 2);
        // The looper is idled so that posted callbacks run before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // Neither callback carries arguments, so heard holds the two names alone.
        assertEquals(List.of("onInitCompleted", "onConnectBreak"), heard);
    }

    @Test
    public void anAlarmTheWatchReportsReachesTheReminderListeners() {
        CallbackRegistry.getInstance().addReminderListener(payload -> heard.add(payload));

        Band.event(403, 0, 0);

        // The reminder arrives without idling the looper, and exactly one payload is delivered.
        assertEquals(1, heard.size());
    }

    @Test
    public void aSyncedHeartRateRecordReachesTheSyncListenersWithItsItems() {
        CallbackRegistry.getInstance().addSyncListener(listener(HealthDataCallbacks.SyncListener.class));

        Band.data(HeartRateHandler.HEART_RATE_DATA, "{\"record\":{\"dataType\":5},\"items\":[{},{}]}");

        // The record's dataType 5 arrives as a HeartRateData and the two items as a list, the
        // callback's two arguments.
        assertEquals("onGetHeartRateData", heard.get(0));
        assertEquals(5, ((HeartRateData) heard.get(1)).getDataType());
        assertEquals(2, ((List<?>) heard.get(2)).size());
    }
}
