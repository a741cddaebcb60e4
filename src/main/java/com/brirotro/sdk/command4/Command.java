/*
 * Base lifecycle of one device command. start marks the command started, posts onStart and sends
 * the request to the dispatcher's device master under a timeout; onComplete, onError or cancel
 * then ends it. Each of those cancels the timer and drops calls that arrive after the command has
 * left STATE_START. It switches state through the synchronized leaveStart so only one of them
 * wins, notifies listeners through CallbackDispatcher, and calls release to hand the command back
 * to the dispatcher. A timeout reports error code 4097, which onError turns into a resend until
 * the request's retry limit is used up. setDispatcher must be called before send or release, which
 * dereference the dispatcher.
 */
package com.brirotro.sdk.command4;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.common.ble.poster.AbsPoster;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.RxTimer;

import java.util.Map;

public class Command implements Handler.Callback {

    public static final String TAG = "AOJCommand";

    /**
     * Message code handled by handleMessage; the timeout armed by scheduleTimeout goes through
     * RxTimer instead.
     */
    public static final int MSG_TIMEOUT = 19;

    public static final String STATE_START = "STATE_ON_START";
    public static final String STATE_COMPLETE = "STATE_ON_COMPLETE";
    public static final String STATE_CANCEL = "STATE_ON_CANCEL";
    public static final String STATE_ERROR = "STATE_ON_ERROR";

    public CommandDispatcher dispatcher;
    public CallbackDispatcher callbacks;
    public Device device;
    public AojCommandRequest request;
    public Priority priority;

    /**
     * Id of the armed timeout timer, used by cancelTimeout; each scheduleTimeout overwrites it, so
     * only the latest timer can be cancelled.
     */
    public long timerId = 0;
    public RxTimer timer;

    /**
     * Number of resends already made after timeouts; onError compares it with the request's retry
     * limit, and nothing here resets it.
     */
    public int retryCount;
    /**
     * Null before start, then one of the STATE_ constants; volatile so the unsynchronized guard
     * checks see writes made on other threads.
     */
    public volatile String state;

    public Command(@NonNull Device device, @NonNull AojCommandRequest request, @NonNull Callback callback) {
        this.device = device;
        this.request = request;
        callbacks = new CallbackDispatcher();
        callbacks.registerCallback(callback);
        timer = new RxTimer();
        priority = Priority.DEFAULT;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_TIMEOUT) {
            onTimeout();
        }
        // Returning false lets the Handler still run its own handleMessage.
        return false;
    }

    public void setDispatcher(CommandDispatcher dispatcher){
        this.dispatcher = dispatcher;
    }

    public AojCommandRequest getRequest() {
        return request;
    }

    public Device getDevice() {
        return device;
    }

    public Callback getCallback() {
        return callbacks;
    }

    public Priority getPriority() {
        return priority;
    }

    public int getType() {
        return request.getType();
    }

    public String getTypeName() {
        return CommandType.nameOf(getType());
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public enum Priority {
        LOW, DEFAULT, HIGH, Immediately
    }

    @Override
    public String toString() {
        // Reads device.getName(), so the device must be non-null here.
        return "AOJCommand{" +
                "request=" + request +
                ", command=" + getTypeName() +
                ", device=" + device.getName() +
                '}';
    }

    public void start() {
        notifyStart();
        send();
    }

    public void completeEmpty() {
        // Routed through the overridable onComplete, so a subclass override receives a null
        // result.
        onComplete((Map<String, Object>) null);
    }

    public void onError(int code, String msg) {
         cancelTimeout();

        if (!STATE_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "),  receiver return after STATE_ON_START, state = " + state);
            return;
        }

        // 超时错误在重试次数内重新发送
        if (code == 4097 && retryCount < request.getRetryCount()) {
            // Only timeout errors retry. With the default limit of 3, retryCount goes from 0 to 1,
            // 2 and 3 over three resends, so the command is sent four times before the fourth
            // timeout reaches the callbacks. Other codes, such as 3200 for a missing connection,
            // fail at once.
            LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", code = " + code + ", msg = " + msg + ", command retry = " + retryCount);
            retryCount++;
            send();
            return;
        }

        // Re-checks the state under the lock, so an error racing with a completion or cancel
        // cannot notify twice.
        if (!leaveStart(STATE_ERROR)) {
            return;
        }

        try {
            if (request.isLoggable()) {
                LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", #onError: type = " + getTypeName() + ", code = " + code + ", msg = " + msg);
            }

            callbacks.onError(code, msg);

        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }

        } finally {

            // Runs even when notifying listeners throws, so the dispatcher gets the command back
            // on this path.
            release();
        }
    }

    public final void onTimeout(){
        if (request.isLoggable()) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", AOJCommand#handleTimeoutCall: on command timeout, " + request);
        }

        // Goes through onError so that the retry rule for code 4097 applies.
        onError(4097, "command type " + getTypeName() + ", time out for " + request.getTimeout());
    }

    /**
     * 是否可以发送命令
     * 默认可以发送
     */
    public boolean canSend() {
        // Overridden by subclasses to hold back the request.
        return true;
    }

    /**
     * 取消一条命令
     */
    public void cancel() {
        cancelTimeout();

        if (!STATE_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + ")， receiver return after STATE_ON_START, state = " + state);
            return;
        }

        if (!leaveStart(STATE_CANCEL)) {
            return;
        }

        try {
            if (request.isLoggable()) {
                LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", #onCancel: type = " + getTypeName());
            }

            callbacks.onCancel();

        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }

        } finally {

            release();
        }
    }

    public void onComplete(final Map<String, Object> ret) {
        cancelTimeout();

        if (!STATE_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "), receiver return after STATE_ON_START, state = " + state);
            return;
        }

        if (!leaveStart(STATE_COMPLETE)) {
            return;
        }

        try {
            if (request.isLoggable()) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onComplete: type = " + getTypeName() + ", ret = " + GSON.toJson(ret));
            }

            callbacks.onComplete(ret);

        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }

        } finally {
            release();
        }
    }

    @CallSuper
    public void notifyStart() {
        // Overrides must call super: without this assignment every later onComplete, onError or
        // cancel is dropped by its state check.
        state = STATE_START;

        // 通过 SDK callback 下发 start
        try {
            if (request.isLoggable()) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onStart: type = " + getTypeName());
            }

            // Exceptions from posting are logged and swallowed, so send still runs after
            // notifyStart returns.
            callbacks.onStart();

        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }

        }
    }

    public void send() {
        // The timeout is armed before the checks. When canSend returns false the command still
        // ends, by timing out and being retried like any timeout. On the not-connected path,
        // onError cancels it again.
        scheduleTimeout();

        if (!BleDeviceManager.getInstance().isConnected(device.getId())) {
            onError(3200, "device not connected"); // "设备未连接"
            return;
        }

        if (!canSend()) {
            return;
        }

        // 发送命令到连接队列
        dispatcher.getDeviceMaster().handleRequest(request);
    }

    public void release() {
        // Hands the command back to the dispatcher, which must have been set through
        // setDispatcher.
        dispatcher.finish(this);
    }

    public void scheduleTimeout() {
        // Fires onTimeout once the request's timeout elapses, unless cancelTimeout runs first with
        // this id.
        this.timerId =timer.timer(request.getTimeout(), new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                onTimeout();
            }
        });
    }

    public void cancelTimeout() {
        this.timer.cancel(this.timerId);
    }

    /**
     * The only synchronized transition out of STATE_START; it returns false if another thread
     * already moved the state, so the caller skips its notification.
     */
    private synchronized boolean leaveStart(String next) {
        if (!STATE_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "), receiver return after STATE_ON_START, state = " + state);
            return false;
        }
        state = next;
        return true;
    }
    // CallbackDispatcher 类是 Command 的 内部类
    //      这意味着：每个 Command 对象都有自己独立的 CallbackDispatcher 实例
    //      每个 CallbackDispatcher 实例都可以访问其外部类（Command 实例）的成员。
    public class CallbackDispatcher extends AbsPoster<Callback> implements Callback {

        /**
         * Each listener call is posted to the poster's handler, so listeners run later on that
         * handler's thread, not on the caller's.
         */
        @Override
        public void onStart() {
            for (final Callback listener : callbackList) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStart();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onComplete(final Map<String, Object> ret) {
            for (final Callback listener : callbackList) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete(ret);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onError(final int code, final String msg) {
            for (final Callback listener : callbackList) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(code, msg);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onCancel() {
            for (final Callback listener : callbackList) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                    });
                }
            }
        }
    }

    public static class ErrorInfo {
        public int code;
        public String message;
    }
}
