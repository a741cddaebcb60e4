package com.brirotro.sdk.step;

import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectBroadcaster;
import com.brirotro.sdk.callback4.DataBroadcaster;
import com.brirotro.sdk.dispatch.Tracker;

/**
 * Asks the connected watch to enter DFU mode: the command goes to the watch through the native
 * protocol library, and the watch's answer comes back as the event of the command's id, which
 * Dispatcher broadcasts to every DataListener2. An answer 0 is a success, any other a refusal; a
 * drop of the link before the answer is a connection break; no answer in time is a failure.
 */
public class DfuModeSwitcher {

    /**
     * The watch's command to enter DFU mode. Its id in the watch's protocol is not known: nothing in
     * the tree gives it. This number is this program's own, and the one the native library's
     * stand-in (stubs/native/VeryFitMulti.c) carries to the watch and reads its answer under.
     */
    public static final int ENTER_DFU_MODE = 290;

    public static final long ANSWER_TIMEOUT_MS = 10 * 1000;

    public interface DfuModeSwitcherListener {
        void onSuccess();

        void onFailed(String message);

        void onConnectBreak();
    }

    public DfuModeSwitcherListener listener;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final DataBroadcaster.DataListener2 answer = new DataBroadcaster.DataListener2() {
        @Override
        public void onBytes(byte[] payload, int scanSource, int type) {
        }

        @Override
        public void onRange(int deviceId, int code, int result, int value) {
            if (code != ENTER_DFU_MODE) {
                return;
            }
            if (result == 0) {
                DfuModeSwitcherListener current = finish();
                if (current != null) {
                    current.onSuccess();
                }
            } else {
                failed("the watch refused DFU mode, error " + result);
            }
        }
    };

    public final ConnectBroadcaster.ConnectListener watcher = new ConnectBroadcaster.ConnectListener() {
        @Override
        public void onConnectBreak() {
            DfuModeSwitcherListener current = finish();
            if (current != null) {
                current.onConnectBreak();
            }
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            failed("no answer from the watch");
        }
    };

    public void start(DfuModeSwitcherListener listener) {
        this.listener = listener;
        CallbackRegistry.getInstance().addScanResultListener(answer);
        CallbackRegistry.getInstance().addConnectListener(watcher);
        handler.postDelayed(timeout, ANSWER_TIMEOUT_MS);
        if (Tracker.sendCommand(new byte[0], ENTER_DFU_MODE) != 0) {
            failed("the command could not be sent");
        }
    }

    private void failed(String message) {
        DfuModeSwitcherListener current = finish();
        if (current != null) {
            current.onFailed(message);
        }
    }

    /** Ends the wait: the first outcome is the only one reported. */
    private DfuModeSwitcherListener finish() {
        DfuModeSwitcherListener current = listener;
        release();
        return current;
    }

    public void release() {
        listener = null;
        handler.removeCallbacks(timeout);
        CallbackRegistry.getInstance().removeScanResultListener(answer);
        CallbackRegistry.getInstance().removeConnectListener(watcher);
    }
}
