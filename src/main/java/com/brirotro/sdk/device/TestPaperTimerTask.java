/*
 * Handles a TestPaperTask timeout when a java.util.Timer fires.
 */
package com.brirotro.sdk.device;

import android.os.Message;

import com.zendatro.whealthService.task.TestPaperTask;

import java.util.TimerTask;

public class TestPaperTimerTask extends TimerTask {
    public TestPaperTask task;
    @Override
    public void run() {
        // task must be set before scheduling. The timer is cancelled first, then MSG_TIMEOUT goes
        // to the handler that handlerOf returns.
        TestPaperTask.cancelTimer(task);
        Message.obtain(TestPaperTask.handlerOf(task), TestPaperTask.MSG_TIMEOUT).sendToTarget();
    }
}
