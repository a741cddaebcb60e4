/*
 * Drives one command through a volatile state string that every result path checks. Once
 * onComplete, a final onError or cancel has moved the state away from STATE_START, later calls are
 * only logged. send arms an RxTimer whose expiry calls handleTimeout, checks the connection, and
 * hands the request to the dispatcher's device master. Results come back through the public
 * handlers, and CallbackPoster posts each listener call onto its handler instead of calling
 * listeners directly.
 */
package com.brirotro.sdk.device7;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.command5.CommandDispatcher;
import com.brirotro.sdk.command5.Bp5CommandRequest;
import com.brirotro.sdk.command5.CommandType;
import com.brirotro.sdk.common.ble.poster.AbsPoster;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.RxTimer;
import com.brirotro.sdk.common.ble.BleDeviceManager;

import java.util.Map;

/**
 * One command sent to a device. It reports onStart, then exactly one of complete, error or cancel,
 * and then hands itself back to the dispatcher through finish. Timeouts and not-connected failures
 * both arrive through onError.
 */
public class CommandTask implements Handler.Callback {

  public static final String TAG = "BP5Command";

  public static final String STATE_START = "STATE_ON_START";
  public static final String STATE_COMPLETE = "STATE_ON_COMPLETE";
  public static final String STATE_CANCEL = "STATE_ON_CANCEL";
  public static final String STATE_ERROR = "STATE_ON_ERROR";
  /**
   * Message code that handleMessage treats as a timeout. The RxTimer path from startTimer calls
   * handleTimeout directly instead.
   */
  public static final int MSG_TIMEOUT = 19;

  /**
   * Replaced on each startTimer, so cancelTimer targets the most recently armed timeout.
   */
  public long timeoutTaskId = 0;
  public Bp5CommandRequest request;
  public CallbackPoster callbackPoster;
  public CommandDispatcher dispatcher;
  public Device device;
  public RxTimer timer;
  /**
   * Null until onStart sets STATE_START. Each terminal handler then moves it to COMPLETE, ERROR or
   * CANCEL.
   */
  public volatile String state;
  /**
   * Counts resends already made after timeouts. onError compares it with request.getRetryCount().
   */
  public int retryCount;

  public Priority priority;

  public void setDispatcher(CommandDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  /**
   * onStart must run before send, because every result handler ignores input unless the state is
   * STATE_START.
   */
  public void start() {
    this.onStart();
    send();
  }

  /**
   * The timer is cancelled before the state check, so even a late result stops a pending timeout.
   * An exception while posting is logged when loggable, and finish still runs.
   */
  public void onComplete(Map<String, Object> ret) {
    cancelTimer();
    if (STATE_START.equals(state)) {
      state = STATE_COMPLETE;
      try {
        if (request.isLoggable()) {
          LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onComplete: type = " + getTypeName() + ", ret = " + GSON.toJson(ret));
        }
        callbackPoster.onComplete(ret);
      } catch (Exception ex) {
        if (request.isLoggable()) {
          LogUtils.e(ex);
        }
      } finally {
        finish();
      }
    } else {
      LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "), receiver return after STATE_ON_START, state = " + state);
    }
  }

  public void onError(int code, String message) {
    cancelTimer();
    if (STATE_START.equals(state)) {
      // a timed out command is sent again until the request's retry count is used up
      if(code == 4097 && retryCount < request.getRetryCount()) {
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", code = " + code + ", msg = " + message + ", command retry = " + retryCount);
        retryCount++;
        // send re-arms the timer that was cancelled at the top of this method.
        send();
        return;
      }
      state = STATE_ERROR;
      try {
        if (request.isLoggable()) {
          LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", #onError: type = " + getTypeName() + ", code = " + code + ", msg = " + message);
        }
        callbackPoster.onError(code, message);
      } catch (Exception ex) {
        if (request.isLoggable()) {
          LogUtils.e(ex);
        }
      } finally {
        finish();
      }
    } else {
      LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + "),  receiver return after STATE_ON_START, state = " + state);
    }
  }

  public void setPriority(Priority priority) {
    this.priority = priority;
  }

  /**
   * The given callback is the poster's only listener at construction. getCallback returns the
   * poster, so callers reach that listener through the handler-posting wrapper.
   */
  public CommandTask(@NonNull Device device, @NonNull Bp5CommandRequest request, @NonNull Callback callback) {
    this.device = device;
    this.request = request;
    this.callbackPoster = new CallbackPoster();
    this.callbackPoster.registerCallback(callback);
    this.timer = new RxTimer();
    this.priority = Priority.DEFAULT;
  }

  /**
   * Returning false lets the Handler's own handleMessage also run after this.
   */
  @Override
  public boolean handleMessage(@NonNull Message msg) {
    if (msg.what == MSG_TIMEOUT) {
      handleTimeout();
    }
    return false;
  }

  @Override
  public String toString() {
    return "BP5Command{" +
        "request=" + request +
        ", command=" + getTypeName() +
        ", device=" + device.getName() +
        '}';
  }

  public Bp5CommandRequest getRequest() {
    return request;
  }

  public Device getDevice() {
    return device;
  }

  public Callback getCallback() {
    return callbackPoster;
  }

  public Priority getPriority() {
    return priority;
  }

  public int getType() {
    return request.getType();
  }

  public String getTypeName() {
    return CommandType.nameOfType(getType());
  }

  /**
   * Sets the state before posting. A posting failure is only logged, so start still goes on to
   * send.
   */
  @CallSuper
  public void onStart() {
    state = STATE_START;
    try {
      if (request.isLoggable()) {
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onStart: type = " + getTypeName());
      }
      callbackPoster.onStart();
    } catch (Exception ex) {
      if (request.isLoggable()) {
        LogUtils.e(ex);
      }
    }
  }

  /**
   * Cancelling after completion or error only logs a warning. It posts no onCancel and does not
   * call finish again.
   */
  public void cancel() {
    cancelTimer();
    if (STATE_START.equals(state)) {
      state = STATE_CANCEL;
      try {
        if (request.isLoggable()) {
          LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", #onCancel: type = " + getTypeName());
        }
        callbackPoster.onCancel();
      } catch (Exception ex) {
        if (request.isLoggable()) {
          LogUtils.e(ex);
        }
      } finally {
        finish();
      }
    } else {
      LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + getTypeName() + ", " + System.identityHashCode(this) + ")， receiver return after STATE_ON_START, state = " + state);
    }
  }

  public void send() {
    // The timer starts before the connection check; onError cancels it when the device is not
    // connected.
    startTimer();
    // Code 3200 is not retried, because only 4097 resends, so the task ends with an error and
    // finishes.
    if (!BleDeviceManager.getInstance().isConnected(device.getId())) {
      onError(3200, "device not connected");
      return;
    }

    // When a subclass returns false, the request stays unsent while the timeout remains armed. The
    // task then ends by timeout unless a result arrives.
    if (!shouldSend()) {
      return;
    }
    dispatcher.getDeviceMaster().handleRequest(this.request);
  }

  public boolean shouldSend() {
    return true;
  }

  /**
   * Each terminal path in this class calls this after posting its event.
   */
  public void finish() {
    dispatcher.postFinish(this);
  }

  public void completeWithNull() {
    onComplete(null);
  }

  public void startTimer() {
    // The action ignores the tick number and calls handleTimeout.
    timeoutTaskId = timer.timer(request.getTimeout(), new RxTimer.RxAction() {
      @Override
      public void action(long number) {
        handleTimeout();
      }
    });
  }

  public void cancelTimer() {
    timer.cancel(timeoutTaskId);
  }


  /**
   * Reports code 4097 through onError, which may resend instead of failing.
   */
  public final void handleTimeout() {
    if (request.isLoggable()) {
      LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", BP5Command#handleTimeoutCall: on command timeout, " + request);
    }
    onError(4097, "command type " + getTypeName() + ", time out for " + request.getTimeout());
  }

  public static class CommandResult {
    public int code;
    public String message;
  }

  /**
   * Posts one Runnable per non-null registered callback on the inherited handler, so listeners run
   * on that handler's thread in list order.
   */
  public class CallbackPoster extends AbsPoster<Callback> implements Callback {
    @Override
    public void onCancel() {
      for (final Callback cb : callbackList) {
        if (cb != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (cb != null) {
                cb.onCancel();
              }
            }
          });
        }
      }
    }

    @Override
    public void onComplete(final Map<String, Object> ret) {
      for (final Callback cb : callbackList) {
        if (cb != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (cb != null) {
                cb.onComplete(ret);
              }
            }
          });
        }
      }
    }

    @Override
    public void onError(final int code, final String msg) {
      for (final Callback cb : callbackList) {
        if (cb != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (cb != null) {
                cb.onError(code, msg);
              }
            }
          });
        }
      }
    }

    @Override
    public void onStart() {
      for (final Callback cb : callbackList) {
        if (cb != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (cb != null) {
                cb.onStart();
              }
            }
          });
        }
      }
    }
  }

  public enum Priority {
    LOW,
    DEFAULT,
    HIGH,
    Immediately
  }
}
