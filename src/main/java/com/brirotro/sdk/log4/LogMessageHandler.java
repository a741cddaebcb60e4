/*
 * Runs on FileLogger's worker looper and turns each queued message into one appended line,
 * choosing the action by arg1.
 */
package com.brirotro.sdk.log4;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LogMessageHandler extends Handler {
    public final FileLogger owner;

    public LogMessageHandler(FileLogger owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        if (1 == msg.arg1) {
            // A start-record message without a String obj uses # as the name. The current file
            // path is added in braces, so the log line shows which file the record went to.
            String logMsg = (msg.obj != null && msg.obj instanceof String) ? (String) msg.obj : "#";
            logMsg = logMsg + "-{" + owner.getCurrentPath() + "}";
            //添加事件
            ActionEventInfo eventInfo = new ActionEventInfo(EventType.Start_Record, true, logMsg, null);
            owner.appendLine(owner.getCurrentFile(), eventInfo.toLogString(false));
        } else if (8 == msg.arg1) {
            // The cast assumes postEvent filled obj with an ActionEventInfo.
            ActionEventInfo event = (ActionEventInfo) msg.obj;
            // The running flag changes before the line is formatted, so the event itself is
            // rendered with the new value.
            if (EventType.Start_Service.equals(event.getEventType())) {
                owner.running = false;
            } else if (EventType.Stop_Service.equals(event.getEventType())) {
                owner.running = true;
            }
            owner.appendLine(owner.getCurrentFile(), event.toLogString(owner.running));
        }
    }
}
