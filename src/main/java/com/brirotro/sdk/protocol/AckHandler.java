/*
 * Runs a self-repeating acknowledgement loop for one device on a dedicated HandlerThread.
 * scheduleFirstAck or scheduleRetry clears pending work and posts a message that carries a gap
 * time. handleMessage turns that message into an ack command sent through VitalClient. The
 * command's callback re-posts the same message after the gap time on success and on error alike.
 * The loop therefore runs until pending work is cancelled, autoAck is turned off or the thread has
 * exited. Static helpers build the same command type for one-off sends outside the loop.
 */
package com.brirotro.sdk.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.model.Device;

import java.util.Map;

public class AckHandler implements Handler.Callback {
    //--------------------------------------------------------------------------------------------------------------
    // Constant
    //--------------------------------------------------------------------------------------------------------------
    public static final String TAG = "AckHandler";
    /**
     * Bundle key for the delay, in milliseconds, before the next ack; createMessage writes it and
     * both ack handlers read it back.
     */
    public static final String GAP_TIME_KEY = "gapTime";
    public static final int MSG_ACK_FIRST = 0x1001;
    public static final int MSG_ACK_RETRY = 0x1002;
    public static final int MAX_RETRIES = 3;

    public HandlerThread thread;
    public Handler handler;
    public Device device;
    /**
     * When false, sendCommand returns before executing, so no callback fires and the loop stops
     * after the message being handled.
     */
    public boolean autoAck = true;
    /**
     * Counts retry messages handled since the last scheduleFirstAck or release, both of which
     * reset it to 0.
     */
    public int retryCount = 0;

    public AckHandler(Device device) {
        this.device = device;
        // The thread is named per device; binding the handler to its looper makes handleMessage
        // and posted runnables run there in order.
        thread = new HandlerThread("AckHandler_" + device.getName());
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ACK_FIRST:
                handleFirstAck(msg.what, msg);
                break;
            case MSG_ACK_RETRY:
                handleRetryAck(msg.what, msg);
                break;
        }
        // Returning false lets the Handler's own handleMessage run too, which does nothing for a
        // plain Handler like this one.
        return false;
    }

    public void scheduleRetry() {
        // A delay of 0 sends the first retry ack at once; the 3000 ms gap then spaces later ones,
        // e.g. at 0, about 3000 and about 6000 ms plus command time.
        scheduleMessage(MSG_ACK_RETRY, 3000, 0);
    }

    public void scheduleFirstAck() {
        retryCount = 0;
        scheduleMessage(MSG_ACK_FIRST, 3000, 0);
    }

    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends status 0 and keeps what as MSG_ACK_FIRST, so the re-posted message stays a first ack.
     */
    public final void handleFirstAck(int what, Message msg) {
        Bundle data = msg.getData();
        long gapTime = data.getLong(GAP_TIME_KEY);
        sendAckCommand(what, 0, gapTime, true);
    }

    public final void handleRetryAck(int what, Message msg) {
        // Incremented once per retry tick, so three ticks after scheduleRetry it reads 3.
        retryCount++;
        Bundle data = msg.getData();
        long gapTime = data.getLong(GAP_TIME_KEY);
        sendAckCommand(what, 1, gapTime, true);
    }

    public final Message createMessage(int what, long gapTime) {
        // Each message gets its own Bundle, so every handled tick reads the gap time it was
        // created with.
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putLong(AckHandler.GAP_TIME_KEY, gapTime);
        msg.setData(bundle);
        msg.what = what;
        return msg;
    }

    public void release() {
        cancelPending();
        retryCount = 0;
        handler.removeCallbacksAndMessages(null);
        // Pending messages are removed before the looper quits; callbacks arriving after the
        // thread has exited see isAlive() false and post nothing.
        thread.quit();
    }

    // Sends the ack and, whatever the result, schedules the next one after gapTime
    public final void sendAckCommand(final int what, int status, final long gapTime, boolean loggable) {
        // status goes out as operate, with subN 255 and a 1000 ms timeout; the callback, not the
        // request, drives repetition.
        sendCommand(device, status, 255, 1000, loggable, new DefaultCallback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                if (thread.isAlive()) {
                    // Re-posts the same what with the same gap, e.g. a retry tick with gap 3000
                    // schedules the next retry tick 3000 ms after the command completes.
                    handler.sendMessageDelayed(createMessage(what, gapTime), gapTime);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (thread.isAlive()) {
                    handler.sendMessageDelayed(createMessage(what, gapTime), gapTime);
                }
            }
        });
    }

    public void sendCommand(Device device, int operate, int subOperation, int timeout, boolean loggable, Callback callback) {
        // An early return here means the callback never runs, which ends the ack loop.
        if (device == null || !autoAck) {
            return;
        }
        // The request itself is not retried (retry count 0); repeats come only from the callback
        // re-posting.
        CommandRequest request = new CommandRequest.Builder()
                .setType(2001)
                .setTimeout(timeout)
                .setRetryCount(0)
                .addParam("operate", operate)
                .addParam("subN", subOperation)
                .setLoggable(loggable)
                .build();
        VitalClient.getInstance().execute(device, request, callback);
    }

    /**
     * Unlike sendCommand, this ignores autoAck, so one-off commands still go out while the loop is
     * disabled.
     */
    public static void executeCommand(Device device, int operate, int subOperation, int timeout, boolean loggable, Callback callback) {
        if (device == null) {
            return;
        }
        CommandRequest request = new CommandRequest.Builder()
                .setType(2001)
                .setTimeout(timeout)
                .setRetryCount(0)
                .addParam("operate", operate)
                .addParam("subN", subOperation)
                .setLoggable(loggable)
                .build();
        VitalClient.getInstance().execute(device, request, callback);
    }

    /**
     * isFlash is sent as 1 or 0, and mode is passed through unchanged.
     */
    public static void executeCommandWithMode(Device device, int operate, int subOperation, int timeout, boolean isFlash, int mode, boolean loggable, Callback callback) {
        if (device == null) {
            return;
        }
        CommandRequest request = new CommandRequest.Builder()
                .setType(2001)
                .setTimeout(timeout)
                .setRetryCount(0)
                .addParam("operate", operate)
                .addParam("subN", subOperation)
                .addParam("isFlash", isFlash ? 1 : 0)
                .addParam("mode", mode)
                .setLoggable(loggable)
                .build();
        VitalClient.getInstance().execute(device, request, callback);
    }


    public void postTask(Runnable runnable, long delay) {
        // Clearing the queue first also stops any pending ack tick, so posting a task halts acking
        // until the next schedule call.
        cancelPending();
        handler.postDelayed(runnable, delay);
    }

    public void removeTask(Runnable runnable) {
        // Removes only this runnable; queued ack messages stay.
        handler.removeCallbacks(runnable);
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    /**
     * Any message code can be passed. Pending work is cancelled first, so this replaces rather
     * than adds.
     */
    public void scheduleMessage(int what, long gapTime, long delay) {
        cancelPending();
        // After release the thread has quit, so nothing further is queued.
        if (thread.isAlive()) {
            Message msg = createMessage(what, gapTime);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    public boolean isAutoAck() {
        return autoAck;
    }
}
