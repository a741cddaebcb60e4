/*
 * Drives DfuManager's upgrade against a watch played by the test. The ConnectState proxy records
 * each write and completes it at once, answer feeds replies to Tracker, and the connected flag
 * decides what isConnected reports. startTransfer runs the common opening: startDfu, an accepted
 * ENTER_DFU_MODE, and the watch dropping its link, after which DfuService is started. The tests
 * then cover cancelling, a refused mode switch, errors during the transfer with retries, and a
 * third restart that repeats the mode switch and scans for the watch. Singletons are reset before
 * and after each test.
 */
package com.brirotro.sdk.callback2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.brirotro.sdk.ble.dfu.DfuService;
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.connect.ConnectState;
import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.connect.TargetScanner;
import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.facade.SdkApp;
import com.brirotro.sdk.step.DfuModeSwitcher;
import com.brirotro.sdk.timeout.AppExecutor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch's firmware upgrade. The watch is played here: its link is a ConnectState that writes
 * what the SDK sends, and its answers go to Tracker.onNotify in the native stand-in's framing.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuManagerTest {

    /**
     * The address set in the config and expected again in the DfuService intent.
     */
    private static final String WATCH = "C0:FF:EE:00:00:03";

    /**
     * Listener events in the order they were delivered.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each payload handed to ConnectState.write, in order.
     */
    private final List<byte[]> written = new ArrayList<>();
    /**
     * Read by the proxy's isConnected, so flipping it makes the watch drop or regain its link.
     */
    private boolean connected = true;
    private Application app;

    private final DfuEvents.DfuListener listener = new DfuEvents.DfuListener() {
        public void onPrepared() { heard.add("prepared"); }
        public void onDfuModeEntered() { heard.add("dfu mode"); }
        public void onProgress(int progress) { heard.add("progress " + progress); }
        public void onCanceled() { heard.add("canceled"); }
        public void onFailed() { heard.add("failed"); }
        public void onError(DfuEvents.DfuError code) { heard.add("error " + code); }
        public void onRetry(int times) { heard.add("retry " + times); }
        public void onSuccess() { heard.add("success"); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppExecutor.init(app);
        SdkApp.setApplication(app);
        // The default adapter is reported as enabled to the code under test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Tracker.startTracking();
        // The same track call follows each change of connected in startTransfer and in the last
        // test. Idling runs whatever it posts.
        Tracker.track(9216, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Nulling the registry singleton makes getInstance build a fresh one for this test.
        CallbackRegistry.instance = null;
        ((ConnectStateHelper) ConnectStateHelper.getInstance()).currentState = (ConnectState) Proxy.newProxyInstance(
                ConnectState.class.getClassLoader(), new Class<?>[]{ConnectState.class}, (proxy, method, args) -> {
                    // A write is recorded and completed at once through Tracker.onWriteComplete,
                    // so the next queued write can proceed without a radio.
                    if (method.getName().equals("write")) {
                        written.add((byte[]) args[0]);
                        Tracker.onWriteComplete();
                    }
                    // isConnected returns the test's flag; every other method returns null.
                    return method.getName().equals("isConnected") ? connected : null;
                });
        CallbackDispatcher.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        // Resetting DfuManager, clearing the link and removing the listener keep this test's state
        // and events out of the next test.
        DfuManager.getInstance().reset();
        ((ConnectStateHelper) ConnectStateHelper.getInstance()).currentState = null;
        CallbackDispatcher.getInstance().removeListener(listener);
    }

    private static DfuConfig config() {
        return new DfuConfig().setDeviceId("7001").setFilePath("/sdcard/watch.zip").setMacAddress(WATCH);
    }

    /** The watch answers the command of that id: 0 a success, else an error. */
    private static void answer(int id, int result) {
        // The reply is 20 bytes: the command id little-endian in the first two bytes, a zero, then
        // the result, with the rest zero.
        Tracker.onNotify(new byte[]{(byte) id, (byte) (id >> 8), 0, (byte) result, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Idling delivers what the reply posts to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the upgrade of the connected watch, which enters DFU mode and leaves the link to restart into its boot loader. */
    private void startTransfer() {
        // true means startDfu accepted the config; "prepared" is heard from here.
        assertTrue(DfuManager.getInstance().startDfu(config()));
        answer(DfuModeSwitcher.ENTER_DFU_MODE, 0);
        // The watch leaves its link after accepting. This track call and the idle let the manager
        // notice that and start the transfer.
        connected = false;
        Tracker.track(9216, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConnectedWatchIsSwitchedIntoDfuModeAndGetsTheFileOnceItRestarted() {
        startTransfer();
        int id = DfuModeSwitcher.ENTER_DFU_MODE;
        // The mode switch command is just the two little-endian id bytes.
        assertArrayEquals(new byte[]{(byte) id, (byte) (id >> 8)}, written.get(0));
        // The transfer runs in DfuService, started with the watch address and the file path from
        // the config.
        Intent transfer = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), transfer.getComponent().getClassName());
        assertEquals(WATCH, transfer.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/sdcard/watch.zip", transfer.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        DfuManager.getInstance().cancelUpgrade();
        // Ten simulated seconds let any delayed part of the cancel run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("prepared", "dfu mode", "canceled"), heard);
        assertFalse(DfuManager.getInstance().isDoing);
    }

    @Test
    public void aWatchThatRefusesDfuModeEndsTheUpgrade() {
        DfuManager.getInstance().startDfu(config());
        // A nonzero result is a refusal. An error is heard in place of "dfu mode", and the upgrade
        // stops.
        answer(DfuModeSwitcher.ENTER_DFU_MODE, 3);
        assertEquals(List.of("prepared", "error ENTER_DFU_MODE_FAILED"), heard);
        assertFalse(DfuManager.getInstance().isDoing);
    }

    @Test
    public void aFileErrorEndsTheUpgradeAndAnotherErrorResendsTheFile() {
        startTransfer();
        DfuManager manager = DfuManager.getInstance();
        // Clears the service started by startTransfer, so getNextStartedService below sees only
        // the restart.
        shadowOf(app).clearStartedServices();

        // The listener records this error as OTHER. Within twenty simulated seconds the transfer
        // is restarted, heard as "retry 1", and the upgrade stays on.
        manager.progressListener.onError(WATCH, 4100, 1, "GATT error");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(WATCH, shadowOf(app).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertTrue(manager.isDoing);

        // This error is heard as FILE_ERROR and ends the upgrade with no retry.
        manager.progressListener.onError(WATCH, 4097, 1, "file error");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isDoing);
        assertEquals(List.of("prepared", "dfu mode", "error OTHER", "retry 1", "error FILE_ERROR"), heard);
    }

    @Test
    public void theThirdRestartSwitchesTheWatchAgainAndLooksForItAnew() {
        startTransfer();
        DfuManager manager = DfuManager.getInstance();
        // Three errors in a row: the watch stays off its link for the first two restarts and is
        // connected before the third.
        for (int retry = 1; retry <= 3; retry++) {
            // Before the third restart the watch is back in its normal mode, connected.
            connected = retry == 3;
            manager.progressListener.onError(WATCH, 4100, 1, "GATT error");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        // Two writes: the first mode switch and a repeat of the same bytes at the third restart.
        assertEquals(2, written.size());
        assertArrayEquals(written.get(0), written.get(1));

        // The watch drops its link again after the repeated switch, and the manager is then
        // expected to be scanning for it.
        connected = false;
        Tracker.track(9216, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TargetScanner.isScanning());
    }
}
