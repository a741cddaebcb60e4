/*
 * Reads temperature history, which the device may send as several responses. The first response
 * starts a 2-second wait that completes the command with null if nothing more arrives. Any later
 * response replaces that wait with a 500 ms one that moves the command to PHASE_DONE and asks the
 * device to clear its data. The next response then completes the command. Each response in
 * PHASE_WAIT re-arms the command timeout.
 */
package com.brirotro.sdk.command4;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.RxTimer;

import java.util.HashMap;
import java.util.Map;

public class TempReadHistoryCommand extends Command {
    public static final String TAG = "AOJTempReadHistoryCommand";
    public static final int PHASE_WAIT = 1;
    public static final int PHASE_DONE = 2;
    public int phase = PHASE_WAIT;
    /**
     * Holds the id of whichever wait timer is pending; -1 until the first response arrives.
     */
    public long waitTimerId = -1;

    public TempReadHistoryCommand(@NonNull Device device, @NonNull AojCommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public void onComplete(Map<String, Object> ret) {

        cancelTimeout();
        if (!"STATE_ON_START".equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "), receiver return after STATE_ON_START, state = " + state);
            return;
        }
        try {
            if (request.isLoggable()) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onComplete: type = " + getTypeName() + ", ret = " + GSON.toJson(ret));
            }
            if (phase == PHASE_WAIT) {
                // The timeout was cancelled on entry; re-arming it keeps the command bounded while
                // more data may still arrive.
                scheduleTimeout();
                if (waitTimerId == -1) {
                    // first response: complete if no further data arrives in time
                    waitTimerId = timer.timer(2000, new RxTimer.RxAction() {
                        @Override
                        public void action(long number) {

                            // Completes with null rather than with ret; the history itself is not
                            // passed to the callback here.
                            cancelTimeout();
                            new HashMap<>();
                            callbacks.onComplete(null);
                            state = "STATE_ON_COMPLETE";
                            release();

                        }
                    });
                } else {
                    // more data arrived: restart the wait, then clear the device history
                    timer.cancel(waitTimerId);
                    waitTimerId = timer.timer(500, new RxTimer.RxAction() {
                        @Override
                        public void action(long number) {

                            phase = PHASE_DONE;
                            ((AojTempDevice) dispatcher.getDeviceMaster()).clearData();

                        }
                    });
                }

            } else if (phase == PHASE_DONE) {
                // Reached on the response that follows clearData; it finishes the command the same
                // way the 2-second wait does.
                cancelTimeout();
                new HashMap<>();
                callbacks.onComplete(null);
                state = "STATE_ON_COMPLETE";
                release();


            }
        } catch (Exception e) {
            // An exception releases the command without any callback.
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
            release();
        }

    }
}
