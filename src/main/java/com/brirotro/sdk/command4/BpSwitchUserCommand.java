/*
 * Command that needs two completion reports before it finishes. The first report waits two
 * seconds, re-arms the timeout and asks the device master, cast to AojBpDeviceMaster, to sync
 * status. The second report is passed to the callbacks and releases the command. It does not go
 * through leaveStart, so state stays STATE_START between the two reports and the state guard still
 * accepts the second one.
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

public class BpSwitchUserCommand extends Command {

    public static final String TAG = "AOJBPSwitchUserCommand";

    // 切换用户状态标志
    public int step = STEP_START;
    /**
     * 首次完成回调：延时后重新同步状态
     */
    public static final int STEP_START = 1;
    /**
     * 第二次完成回调：下发结果
     */
    public static final int STEP_CONFIRM = 2;

    public BpSwitchUserCommand(@NonNull Device device, @NonNull AojCommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public void onComplete(Map<String, Object> ret) {
        cancelTimeout();

        if (!STATE_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "), receiver return after STATE_ON_START, state = " + state);
            return;
        }

        try {
            if (request.isLoggable()) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onComplete: type = " + getTypeName() + ", ret = " + GSON.toJson(ret));
            }

            if (step == STEP_START) {
                step = STEP_CONFIRM;
                // No timeout is armed during this two-second gap, because cancelTimeout ran above;
                // the scheduleTimeout inside the action then covers the wait for the syncStatus
                // reply.
                timer.timer(2000, new RxTimer.RxAction() {
                    @Override
                    public void action(long number) {
                        scheduleTimeout();
                        ((AojBpDeviceMaster) dispatcher.getDeviceMaster()).syncStatus();
                    }
                });

            } else if (step == STEP_CONFIRM) {
                // 通过 SDK callback 下发 complete
                callbacks.onComplete(ret);
                state = STATE_COMPLETE;
                release();
            }

        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
            // A failure releases the command without notifying any callback.
            release();

        }
    }
}
