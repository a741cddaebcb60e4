package com.brirotro.sdk.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectBroadcaster;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.connect.ConnectState;
import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.entity.HeartRateData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watch's side is played here: its packets go to Tracker.onNotify as the SDK's GATT session
 * listener hands them on, in the framing of the native stand-in (stubs/native/VeryFitMulti.c).
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startTheLibraryWithoutAWatch() {
        Tracker.startTracking();
        // A disconnect drops any frame or data that an earlier test left unfinished.
        Tracker.track(9216, 2);
        shadowOf(Looper.getMainLooper()).idle();
        CallbackRegistry.instance = null;
    }

    private static byte[] packet(int... bytes) {
        byte[] packet = new byte[20];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        return packet;
    }

    /** Sends data as the watch does: its first packet holds 15 bytes, the packets after it 20. */
    private static void notifyData(int code, String text) {
        byte[] data = text.getBytes();
        byte[] first = packet(code & 0xFF, code >> 8, 1, data.length & 0xFF, data.length >> 8);
        System.arraycopy(data, 0, first, 5, Math.min(15, data.length));
        Tracker.onNotify(first);
        for (int offset = 15; offset < data.length; offset += 20) {
            byte[] next = new byte[20];
            System.arraycopy(data, offset, next, 0, Math.min(20, data.length - offset));
            Tracker.onNotify(next);
        }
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
        assertEquals(1, written.size());
        assertArrayEquals(new byte[]{(byte) 203, 0, 7}, written.get(0));

        Tracker.onWriteComplete();
        assertArrayEquals(new byte[]{(byte) 208, 0}, written.get(1));
        ((ConnectStateHelper) ConnectStateHelper.getInstance()).currentState = null;
    }

    @Test
    public void theConfigExchangeTheWatchReportsReachesTheProtocolListeners() {
        CallbackRegistry.getInstance().addProtocolListener(new HealthDataCallbacks.ProtocolListener() {
            @Override
            public void onStart() {
                heard.add("start");
            }

            @Override
            public void onStop() {
                heard.add("stop");
            }

            @Override
            public void onSuccess() {
                heard.add("success");
            }

            @Override
            public void onFailed() {
                heard.add("failed");
            }
        });

        Tracker.onNotify(packet(208, 0, 0, ConfigHandler.SYNC_START, 0));
        Tracker.onNotify(packet(208, 0, 0, ConfigHandler.SYNC_FAILED, 0));
        // Posted to the main thread: nothing is told before it runs.
        assertEquals(List.of(), heard);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("start", "failed"), heard);
    }

    @Test
    public void dataSentOverSeveralPacketsReachesItsListenerWhole() {
        DeviceEventCallbacks.DeviceEventListener listener = (DeviceEventCallbacks.DeviceEventListener) Proxy.newProxyInstance(
                DeviceEventCallbacks.DeviceEventListener.class.getClassLoader(),
                new Class<?>[]{DeviceEventCallbacks.DeviceEventListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        CallbackRegistry.getInstance().addSettingsListener(listener);

        notifyData(StatusHandler.MAC_ADDRESS, "AA:BB:CC:DD:EE:FF");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onGetMacAddress [AA:BB:CC:DD:EE:FF]"), heard);
    }

    @Test
    public void theWatchCouldNotCountItsActivitiesTheListenersGetNoCount() {
        CallbackRegistry.getInstance().addSettingsListener((DeviceEventCallbacks.DeviceEventListener) Proxy.newProxyInstance(
                DeviceEventCallbacks.DeviceEventListener.class.getClassLoader(),
                new Class<?>[]{DeviceEventCallbacks.DeviceEventListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));

        Tracker.onNotify(packet(203, 0, 0, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onGetActivityCount [null]"), heard);
    }

    @Test
    public void theLibraryReportsTheWatchConnectionBackToTheConnectListeners() {
        CallbackRegistry.getInstance().addConnectListener((ConnectBroadcaster.ConnectListener) Proxy.newProxyInstance(
                ConnectBroadcaster.ConnectListener.class.getClassLoader(),
                new Class<?>[]{ConnectBroadcaster.ConnectListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                }));

        Tracker.track(9216, 1);
        Tracker.track(9216, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onInitCompleted", "onConnectBreak"), heard);
    }

    @Test
    public void anAlarmTheWatchReportsReachesTheReminderListeners() {
        CallbackRegistry.getInstance().addReminderListener(payload -> heard.add(payload));

        Tracker.onNotify(packet(403 & 0xFF, 403 >> 8, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard.size());
    }

    @Test
    public void aSyncedHeartRateRecordReachesTheSyncListenersWithItsItems() {
        CallbackRegistry.getInstance().addSyncListener((HealthDataCallbacks.SyncListener) Proxy.newProxyInstance(
                HealthDataCallbacks.SyncListener.class.getClassLoader(),
                new Class<?>[]{HealthDataCallbacks.SyncListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    heard.add(((HeartRateData) args[0]).getDataType());
                    heard.add(((List<?>) args[1]).size());
                    return null;
                }));

        notifyData(HeartRateHandler.HEART_RATE_DATA, "{\"record\":{\"dataType\":5},\"items\":[{},{}]}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onGetHeartRateData", 5, 2), heard);
    }
}
