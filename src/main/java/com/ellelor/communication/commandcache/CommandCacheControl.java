package com.ellelor.communication.commandcache;

import android.os.Handler;
import android.os.Looper;

import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/**
 * One device's command queue: runs one command at a time; a command ends when the device reports
 * one of its actions (or the error action), or, with a timeout, when the timeout reports
 * action_communication_timeout.
 */
public class CommandCacheControl {

    private static final String TIMEOUT_ACTION = "action_communication_timeout";

    private final String mac;
    private final String deviceType;
    private final String errorAction;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<Command> pending = new ArrayDeque<>();
    private Command current;

    private static final class Command {
        final List<String> actions;
        final long timeoutMs;
        final CommandCacheInterface send;

        Command(List<String> actions, long timeoutMs, CommandCacheInterface send) {
            this.actions = actions;
            this.timeoutMs = timeoutMs;
            this.send = send;
        }
    }

    private final Runnable timeout;

    public CommandCacheControl(String mac, String deviceType, String errorAction) {
        this.mac = mac;
        this.deviceType = deviceType;
        this.errorAction = errorAction;
        timeout = () -> iHealthDevicesManager.getInstance().notifyDevice(mac, deviceType, TIMEOUT_ACTION, null);
    }

    /** Queues a command; timeoutMs -1 waits without limit. */
    public void commandExecuteInsSet(List<String> actions, long timeoutMs, CommandCacheInterface command) {
        synchronized (pending) {
            pending.add(new Command(actions, timeoutMs, command));
        }
        runNext();
    }

    /** The device reported action: ends the current command when it waits for it. */
    public void onAction(String action) {
        synchronized (pending) {
            if (current == null || !(current.actions.contains(action) || action.equals(errorAction)
                    || action.equals(TIMEOUT_ACTION))) {
                return;
            }
            handler.removeCallbacks(timeout);
            current = null;
        }
        runNext();
    }

    private void runNext() {
        Command next;
        synchronized (pending) {
            if (current != null || pending.isEmpty()) {
                return;
            }
            next = pending.poll();
            current = next;
        }
        if (next.timeoutMs > 0) {
            handler.postDelayed(timeout, next.timeoutMs);
        }
        next.send.commandListener();
    }
}
