package com.zendatro.whealthService.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.device.DeviceCommandBase;
import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.util2.DebugLog;

import java.util.Arrays;
import java.util.Timer;

/**
 * The glucose test-paper task, a sibling of BodyTempReader: it takes the test-paper frames
 * (command -125). Its timer's TestPaperTimerTask ends the timer (cancelTimer) and sends message 2
 * to its handler (handlerOf), which ends the measurement: no answer came in time.
 */
public final class TestPaperTask extends DeviceCommandBase {

    public static final String TAG = "TestPaperTask";
    public static final int MSG_TIMEOUT = 2;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);
    public Timer timer;

    public TestPaperTask(Context context, DeviceContext device) {
        super(device);
        this.context = context;
    }

    @Override
    public void onPayload(byte[] data) {
        DebugLog.debug(TAG, Arrays.toString(data));
    }

    public static void cancelTimer(TestPaperTask task) {
        if (task.timer != null) {
            task.timer.cancel();
            task.timer = null;
        }
    }

    public static Handler handlerOf(TestPaperTask task) {
        return task.handler;
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_TIMEOUT) {
            DebugLog.debug(TAG, "test paper timed out");
            disable();
        }
        return true;
    }
}
