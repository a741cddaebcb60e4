/*
 * Sets a pulse-oximeter alarm in two steps: the device's first response does not finish the
 * command. Instead, 1.5 seconds later, the command re-arms its timeout and asks the device master
 * for a status sync. The response that follows in PHASE_DONE is passed to the callbacks and the
 * command is released.
 */
package com.brirotro.sdk.command4;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.RxTimer;

import java.util.Map;

public class O2SetAlarmCommand extends Command {
    public static final String TAG = "AOJO2SetAlarmCommand";
    /**
     * -1 means the status-query delay has not been scheduled yet.
     */
    public long statusQueryTimerId = -1;
    public static final int PHASE_WAIT = 1;
    public static final int PHASE_DONE = 2;
    public int phase = PHASE_WAIT;

    public O2SetAlarmCommand(@NonNull Device device, @NonNull AojCommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public void onComplete(Map<String, Object> ret) {
        cancelTimeout();
        // Responses are only handled while the command is started; late ones after completion or
        // cancellation are logged and dropped.
        if (!"STATE_ON_START".equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "), receiver return after STATE_ON_START, state = " + state);
            return;
        }
        try {
            if (request.isLoggable()) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onComplete: type = " + getTypeName() + ", ret = " + GSON.toJson(ret));
            }

            // A second response arriving in PHASE_WAIT after the timer is set matches neither
            // branch and is ignored. Its timeout was already cancelled above.
            if (phase == PHASE_WAIT && statusQueryTimerId == -1) {
                // after a delay, query the device status and wait for the second response
                statusQueryTimerId = timer.timer(1500, new RxTimer.RxAction() {
                    @Override
                    public void action(long number) {

                        scheduleTimeout();
                        // The phase switches here, not on the first response, so only a reply
                        // received after the status sync completes the command.
                        phase = PHASE_DONE;
                        ((AojO2DeviceMaster) dispatcher.getDeviceMaster()).syncStatus();
                    }
                });


            } else if (phase == PHASE_DONE) {
                callbacks.onComplete(ret);
                state = "STATE_ON_COMPLETE";
                release();

            }
        } catch (Exception e) {
            // Failures release the command without calling the callbacks.
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
            release();
        }

    }
}
