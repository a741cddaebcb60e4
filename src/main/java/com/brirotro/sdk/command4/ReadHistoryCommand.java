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

public class ReadHistoryCommand extends Command {
    public static final String TAG = "AOJReadHistoryCommand";

    public ReadHistoryCommand(@NonNull Device device, @NonNull AojCommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    /**
     * Counts callbacks that arrived with a null result, such as those from completeEmpty. The
     * total is delivered to the caller as "count".
     */
    public int emptyResultCount = 0;
    public long quietTimerId = -1;

    @Override
    public void onComplete(final Map<String, Object> ret) {
        cancelTimeout();

        if (!STATE_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "), receiver return after STATE_ON_START, state = " + state);
            return;
        }

        try {
            if (request.isLoggable()) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onComplete: type = " + getTypeName() + ", ret = " + GSON.toJson(ret));
            }

            // Re-armed on every callback, so the command only times out if the device stays silent
            // for a whole timeout period. Each callback also restarts the 500 ms quiet period. A
            // timeout that fires after completion is dropped by the state check in onError.
            scheduleTimeout();

            if (ret == null) {
                emptyResultCount++;
            }
            // 每次回调后重新计时，500ms 内无新回调时汇总下发结果
            timer.cancel(quietTimerId);

            quietTimerId = timer.timer(500, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // 通过 SDK callback 下发 complete
                    Map<String, Object> map = new HashMap<>();
                    map.put("count", emptyResultCount);
                    callbacks.onComplete(map);
                    state = STATE_COMPLETE;
                    release();
                }
            });

        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
            release();

        }
    }

}
