/*
 * Runnable that reports the manager's current task as timed out. It first logs a warning naming
 * that task, then hands the task to the manager's handler through handleTimeout. All state is read
 * through GattManager's static accessors, and nothing happens when no task is pending.
 */
package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.log4.EventType;

public class TimeoutTask implements Runnable {

    public final GattManager manager;

    public TimeoutTask(GattManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Only report a timeout while a task is still pending and a handler is attached
        if (GattManager.getPendingTasks(manager) == null || GattManager.getPendingTasks(manager).size() == 0
                || GattManager.getHandler(manager) == null || GattManager.getCurrentTask(manager) == null) {
            return;
        }
        String text = "this event timeout" + " >> " + GattManager.getCurrentTask(manager).toString();
        GattManager.dispatchLog(manager, GattManager.buildLogEntry(manager, GattManager.getTag(manager), text, EventType.Warning_Message,
                null, true));

        GattManager.getHandler(manager).handleTimeout(GattManager.getCurrentTask(manager));
    }
}
